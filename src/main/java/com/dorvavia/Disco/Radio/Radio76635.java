/*
 * Lists one playlist's tracks with transport, shuffle and repeat controls, plus track-info
 * dialogs, ringtone actions and cache bookkeeping. onStart binds AudioService and
 * AudioCacheService and registers three local receivers, and onStop unbinds and unregisters them
 * all, so service and manager callbacks arrive only between those two calls. The playlist either
 * comes from the playlist manager service, whose LOAD and EXPAND answers reach
 * PlaylistManagerReceiver, or is built straight from resource arrays in onCreate. Track info runs
 * from a progress dialog through a background task into the info dialog, and ringtone requests
 * pass write-settings and storage permission steps before SetRingtoneService is started.
 */
package com.dorvavia.Disco.Radio;

import android.Manifest.permission;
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
 * Screen that lists the tracks of one playlist, drives AudioService through start intents and
 * mirrors its state from local broadcasts. Playback state shown here follows the service only
 * while the service holds a playlist for which isSamePlaylist is true.
 */
public class Radio76635 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * Shared by all instances; isParentReachable asks it with "material".
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    /**
     * Last text passed to setTrackTitle, kept even when no title view exists. It goes into the
     * saved state under StatusText and is compared with the no_track string: the Stopped broadcast
     * and a now-playing update during a stop blank the title only when this value is something
     * other than no_track.
     */
    private String statusText;
    /**
     * Background color of the music controls layout. onToolbarSwatchReady sets it only when the
     * swatch supplies a primary color other than -1, so until then the controls keep the
     * background from their layout.
     */
    private int toolbarColor;
    /**
     * Tint for the play, pause and stop icons and for the title and time texts. applyToolbarColor
     * overwrites it from its argument or from the toolbar theme; when the argument is -1 and the
     * theme attribute does not resolve, this starting value is the one applied.
     */
    private int toolbarThemeColor = 0xDFFFFFFF;
    /**
     * Accent set in applyToolbarColor: the theme accent when the toolbar theme attribute resolves,
     * otherwise a copy of toolbarThemeColor.
     */
    private int toolbarThemeAccent = 0xDFFFFFFF;

    /**
     * Looked up in onCreate. refreshPlaylistAdapter checks it for null, but playTrack, onClick,
     * onServiceConnected and the state-change branch of AudioServiceReceiver read its adapter
     * directly, so they rely on onCreate having set it.
     */
    protected RecyclerView recyclerView;
    /**
     * Created in onCreate and attached to recyclerView. refreshPlaylistAdapter scrolls it to the
     * saved listIndex and savePlaylistState reads its first fully visible row; both skip that work
     * when it is null.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, kept only when onCreateOptionsMenu finds needRefreshAction set and null
     * otherwise. Expanding its action view marks a refresh in progress and collapsing it ends
     * that; both calls check it for null first.
     */
    private MenuItem refreshMenuItem;
    /**
     * Stays -1 until onCreate fills it from StationNames.getDefaultIndex; the share fallback text
     * uses it.
     */
    private int defaultIconId = -1;

    /**
     * Pending request to show refresh progress, made while refreshMenuItem was still null.
     * onCreateOptionsMenu replays it, hideRefreshProgress clears it, and it is saved as
     * StartProgressWhenActionReady so a recreated screen shows the progress once its menu exists.
     */
    private boolean showRefreshProgress;
    /**
     * Whether the refresh item stays in the options menu. onCreate sets it to true for expandable
     * playlists, or copies playlistExpandable while the manager is busy, and the saved state
     * restores it under NeedRefreshAction.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog (id 2) should be on screen. Each result path sets it just
     * before showDialog(2), and the dialog's OK button or cancel clears it. When onCreate restores
     * it as true, the playlist load uses a maximum age of 0, and onSaveInstanceState reads the
     * scroll offset only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Content view of dialog 2, inflated once in onCreateDialog. onPrepareDialog finds the section
     * views inside it and onSaveInstanceState reads the scroll view's offset from it; both skip
     * that work while it is null.
     */
    private View trackInfoView;

    /**
     * Vertical offset of the dialog's scroll view, in pixels as View.getScrollY reports it. Every
     * new result resets it to 0, onSaveInstanceState refreshes it from the live view, and
     * onPrepareDialog posts a scroll back to it when a description is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts for dialog 2. Each result path (showTrackInfo, TrackInfoListener, ItemInfoRunnable)
     * fills all six of these strings before showDialog(2), and all six go into the saved state, so
     * onPrepareDialog can redraw the dialog after recreation without fetching again. A null or
     * empty value hides its section, and an empty title shows track_has_no_title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched. The context menu sets it before showDialog(3);
     * onPrepareDialog for dialog 3 starts a fetch only when it is non-null and posts
     * TrackInfoErrorRunnable otherwise. showTrackInfo, the tag listener, the asset fallback, the
     * progress dialog's cancel and onDestroy clear it.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch for dialog 3: stream info, asset metadata or file info. It is kept so the
     * progress dialog's cancel and onDestroy can cancel it, and each result path sets it back to
     * null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Page text that StreamInfoListener.onError stores for the two error types it keeps.
     * isDifferentFromLastBad compares a live stream's url with it, and an equal url opens dialog 2
     * with empty stream details instead of starting a lookup. It is saved under LastBad7Html, and
     * being volatile, a write on one thread is visible to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * Set in onRetainCustomNonConfigurationInstance and reset to false in each onPause.
     */
    private boolean configChanging;
    /**
     * Decides in onCreateOptionsMenu whether the share item is shown (when there is room, with the
     * share icon) or removed from the menu.
     */
    private boolean shareMenuVisible = true;
    /**
     * True when Playlist.isExpandable accepts the track types and files arrays. It selects the
     * manager-based path in onCreate (load from file, expand when that fails), makes onStop save
     * the playlist while the manager is idle, and makes onRestart reload or re-expand. Saved as
     * PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * The playlist the list shows. onServiceConnected may replace it with the service's own
     * instance when isSamePlaylist holds, and the manager receiver replaces it with each loaded or
     * expanded playlist, so other code must not keep an older reference to it across those events.
     */
    private Playlist playlist;
    private CacheSession playlistLoader;
    /**
     * Service reference taken from the binder and cleared only in onDestroy; onStop unbinds
     * without clearing it, and most uses check it for null rather than checking serviceBound.
     */
    private AudioService audioService;
    /**
     * Set before each bindService call in onStart and playTrack and reset only inside onStop's
     * unbind. onServiceConnected does not reset it, so after a connection both flags are true, and
     * the pair keeps onStart from binding a second time.
     */
    private boolean serviceBinding = false;
    /**
     * True from onServiceConnected until onStop unbinds or the system reports a disconnect; onStop
     * unbinds only when it is true.
     */
    private boolean serviceBound = false;
    /**
     * Cache service taken from its binder. While it is set, the context-menu cache actions call it
     * directly; while it is null they send start intents to AudioCacheService instead, and a
     * CacheSyncTask pass returns without work.
     */
    private AudioCacheService audioCacheService;
    /**
     * Guards both the bind in onStart and the unbind in onStop for the cache connection.
     */
    private boolean cacheServiceBound;
    /**
     * Most recent sync pass. A new one starts when the cache service connects and on each
     * refreshPlaylistAdapter while the cache service is set; onStop cancels the one held here.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Obtained once in onCreate and used for every register in onStart and every unregister in
     * onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers it when null, and onStop unregisters and nulls it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Gates for the context-menu entries and their actions: an entry is added only when its flag
     * is set (ringtone also needs a phone), and a selection is ignored when its flag is not set.
     * Only shareAllowed starts true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Request to play from track 0 once the service and playlist are ready. onCreate sets it to
     * false, and onServiceConnected and refreshPlaylistAdapter clear it after each attempt.
     */
    private boolean autoPlayOnStart;
    /**
     * -1 means no pending request. It is set from the AutoPlayTrack extra and cleared after the
     * first attempt to play it.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Blink phase: true means the next tick makes the time visible, false means it hides it.
     * Stopping the blink does not reset it, so a new blink may start on either phase.
     */
    private boolean timeBlinkState = false;
    /**
     * Cached views. Each is looked up with findViewById when null; onStop drops the title view and
     * seek bar, and playTrack drops the title view so updateFromService fetches a fresh title.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * One toast reused by showToast, so quick successive shuffle or repeat changes replace the
     * message on screen.
     */
    private Toast toast = null;
    /**
     * Created with the activity on the main thread, so runnables posted to it (track info results,
     * the asset fallback, the error toast) run on that thread and may touch views and dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Both stay -1 while no ringtone request is pending. They carry the request type and track
     * position across the explanation dialog, the runtime request and the settings screen, and
     * every exit path resets them to -1.
     */
    private int permissionRequestType = -1;
    private int permissionRequestIndex = -1;

    /**
     * Display rotation sampled once in onCreate; it stays -1 when no display is returned.
     */
    private int rotation = -1;
    private static boolean enabled = true;
    /**
     * Player type chosen in preferences, read again on every onStart so a changed setting applies
     * on returning to the screen.
     */
    private PlayerType preferredPlayerType = PlayerType.STREAM;

    /**
     * Receives the service's local broadcasts. Because the first check drops every broadcast while
     * isPlaylistPlayingHere is false, a screen showing another playlist keeps its own controls
     * untouched. A TRACK_CHANGED broadcast, though in the filter, matches none of the branches and
     * changes nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            /* Only react while this activity's playlist is the one in the service */
            if (!isPlaylistPlayingHere())
            {
                return;
            }

            // STATE must hold the exact name of an AudioService.PlaybackState constant. A missing extra or
            // an unknown name makes valueOf throw.
            if ("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.STATE");
                intent.getIntExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateStr))
                {
                // Playing hands the title, the time text and the one-second position updater to
                // updateFromService, then shows the pause button.
                case Playing:
                    updateFromService();
                    updatePlayPauseButtons(true);
                    // Stopping the blinker can leave the time hidden mid-blink, so it is made
                    // visible again explicitly.
                    if (blinkRunnable != null && currentTimeView != null)
                    {
                        blinkRunnable.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;

                // Preparing means a track is being loaded: the title comes straight from the
                // service, the pause button is shown and the seek bar goes back to 0, since the
                // old position belonged to the previous track.
                case Preparing:
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);

                    if (blinkRunnable != null && currentTimeView != null)
                    {
                        blinkRunnable.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }

                    // A new track shows zero until the first POSITION_CHANGED arrives.
                    setCurrentTimeText("0:00");
                    break;

                case Stopped:
                    // The seek bar is dropped in onStop, so it is looked up again here.
                    if (seekBar == null)
                    {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");

                    updatePlayPauseButtons(false);
                    if (blinkRunnable != null && currentTimeView != null)
                    {
                        blinkRunnable.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    // The no_track message stays on screen; any other title is cleared when
                    // playback stops.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;

                // Paused shows the play button but leaves the seek bar and time where they were,
                // so the blinking time shows the paused position.
                case Paused:
                    updatePlayPauseButtons(false);
                    // The blink runs until a Playing, Preparing or Stopped broadcast stops it.
                    if (blinkRunnable != null)
                    {
                        blinkRunnable.start();
                    }
                    break;

                default:
                    break;
                }
                // Rows are redrawn on every state change so the list follows the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED".equals(action))
            {
                // Without a seek bar, only the time text follows the position.
                if (seekBar != null)
                {
                    // A missing SEEK_POSITION extra reads as 0 and moves the bar to the start; the
                    // same number is formatted for the time text, so bar and text always show one
                    // position.
                    int seekPosition = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    String currentTimeStr = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(currentTimeStr);
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
                    String currentTimeStr = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(currentTimeStr);
                }
            }
            else if ("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows no_track.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    /* Keep the title cleared while playback is stopped */
                    if (audioService != null)
                    {
                        // While stopped, a new title is blanked unless the screen already shows
                        // no_track, the same rule as the Stopped branch above.
                        if ((audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.dorvavia.Disco.Radio.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE");

                // Only a non-null message replaces the title; otherwise the title stays.
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.dorvavia.Disco.Radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's answers and installs each loaded or expanded playlist in
     * place of the current one. Both install paths end with redrawn rows and, when the service had
     * no playlist or the same one, with the service holding the new instance. NOT_LOADED chains
     * into an expand whose answer comes back here, and PLAYLIST_SAVED is in the filter but matches
     * no branch.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dorvavia.Disco.Radio.Radio76635.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The service counts as ours when it has no playlist yet or holds the same one as
                // this screen. This must be decided before the field is replaced below, because
                // the comparison is against the playlist shown until now.
                boolean usingService = false;
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist))
                    {
                        usingService = true;
                    }
                }
                // A loaded playlist keeps the repeat mode of the playlist it replaces (off when
                // there is none) and takes the order mode from getPlaylistOrderMode, whatever was
                // stored with it.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrderMode();
                // The playlist travels through the manager's static current playlist rather than
                // an intent extra. A null result leaves the screen and the service as they were.
                Playlist loadedPlaylist = Radio76635_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing runs before the adapter refresh, so the current index already
                    // follows the playing track when rows are drawn.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    // The loaded playlist is written back through the manager.
                    savePlaylistToFile();

                    // The service only gets this instance when it had no playlist or the same one.
                    if (usingService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Refreshes title, time and buttons from the service, which by now may hold
                    // the new instance.
                    updateFromService();
                    // A paused service gets its blinking time back, as in onServiceConnected.
                    if (audioService != null && isPlaylistPlayingHere())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkRunnable != null)
                            {
                                blinkRunnable.start();
                            }
                        }
                    }
                }
            }
            else if ("com.dorvavia.Disco.Radio.Radio76635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No stored playlist could be loaded, so it is built from the resource arrays
                // instead.
                expandPlaylist();
            }
            else if ("com.dorvavia.Disco.Radio.Radio76635.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as PLAYLIST_LOADED except that no save is started here, since the
                // EXPAND request already asked for SAVE_AFTER_EXPANDING, and neither a refresh
                // from the service nor a blink restart follows.
                boolean usingService = false;
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist))
                    {
                        usingService = true;
                    }
                }
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrderMode();
                Playlist loadedPlaylist = Radio76635_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (usingService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The progress ends even when the manager returned no playlist.
                hideRefreshProgress();
            }
            else if ("com.dorvavia.Disco.Radio.Radio76635.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status arrives as the name of a PlaylistStatus constant.
                String playlistStatusStr = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS");
                if (playlistStatusStr != null)
                {
                    // A null STATUS is skipped, but an unknown name makes valueOf throw.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusStr);
                    switch (playlistStatus)
                    {
                        // Only an expand failure has to stop the refresh progress; load and save
                        // errors change nothing here.
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Connection for AudioService. Every successful bind ends here, and this is where a pending
     * auto-play request is served, because playTrack starts playback only once a service reference
     * exists.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder has to be a ServiceBinder; any other binder makes this cast throw
            // ClassCastException.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // Refreshing first means a screen that reconnects to a running player shows its title,
            // time and buttons at once, before the playlists are reconciled below.
            updateFromService();
            if (audioService != null && isPlaylistPlayingHere())
            {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkRunnable != null)
                    {
                        blinkRunnable.start();
                    }
                }
            }
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with a non-empty playlist keeps it unless it is the same playlist. In
                // that case this screen adopts the service's instance, so both share one object
                // with one current index and player state.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    /* Adopt the service's playlist if it is the same one */
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlayOnLoad(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // An empty or missing service playlist is replaced by this one, with auto-play
                    // turned off.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlayOnLoad(false);
                }

                // An explicit track index wins over autoPlayOnStart. Both are cleared, so a
                // request runs once only.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart)
                {
                    playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only this flag drops; audioService keeps its last reference and serviceBinding is
            // left as it was.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. It fills audioCacheService, which CacheSyncTask and the
     * cache actions of the context menu need.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            // The cache file names are set as soon as the cache service is bound.
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.prefetch("Radio76635_cache.dat");
            // The first sync pass starts here because a pass returns without work while
            // audioCacheService is null.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio76635.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            // The loader reference is dropped with the connection; audioCacheService keeps its
            // last value.
            playlistLoader = null;
        }
    };

    /* A blinking callback for paused playback */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // Each tick flips the time view. Starting with timeBlinkState false, the first
                // tick hides it and the next shows it.
                int visibility = (timeBlinkState ? View.VISIBLE : View.INVISIBLE);
                currentTimeView.setVisibility(visibility);
                timeBlinkState = !timeBlinkState;
            }
        }
    });

    /**
     * True only for a non-null url that differs from lastBadHtml. A null url counts as not
     * different.
     */
    private boolean isDifferentFromLastBad(String url)
    {
        boolean value = (url != null && !url.equals(this.lastBadHtml));
        return value;
    }

    /**
     * Builds the share text: the title, then any of artist, album and year in parentheses, joined
     * by ", ". For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)".
     * Streams with a title get a space and their url appended. Without a title the url alone is
     * used; with neither, an empty string goes into listening_to.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean validArtist = (artist != null && artist.length() > 0);
                boolean validAlbum = (album != null && album.length() > 0);
                boolean validYear = (year != null && year.length() > 0);
                nowPlayingText = title;
                // Example: title "Song" with only album "B" gives "Song (B)", and with album "B"
                // and year "1999" gives "Song (B, 1999)"; a title with none of the three gets no
                // parentheses at all.
                if (validArtist || validAlbum || validYear)
                {
                    nowPlayingText += " (";
                    if (validArtist)
                    {
                        nowPlayingText += artist;
                        if (validAlbum)
                        {
                            nowPlayingText += ", " + album;
                        }
                        if (validYear)
                        {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (validAlbum)
                    {
                        nowPlayingText += album;
                        if (validYear)
                        {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (validYear)
                    {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }

                /* For streams, append the stream URL to the title */
                if (item.hasShareableUri())
                {
                    // Example: "Song (A)" for a shareable item becomes "Song (A) " followed by the
                    // uri; the space is added only because text already precedes it.
                    if (nowPlayingText.length() > 0)
                    {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            }
            else
            {
                // Without a title the uri is used whether or not the item is shareable, and a
                // missing or empty uri leaves the text empty.
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Asks the manager service to load Radio76635_playlist.json; the answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. Callers pass one day (24*60*60*1000 =
     * 86,400,000 ms) or 0.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // Action, manager class and file name tie the request to this screen's playlist; the
        // answer is heard only while playlistReceiver is registered, between onStart and onStop.
        Intent serviceIntent = new Intent("com.dorvavia.Disco.Radio.Radio76635.PlaylistManager.action.LOAD", null, this, Radio76635_PlaylistManager.class);
        serviceIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76635_playlist.json");
        serviceIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * Opens the track info dialog (id 2) for item. The running task and pending item are cleared
     * first, so onSaveInstanceState no longer records a fetch in progress. The UI work is posted
     * to the handler, which was created with the activity on the main thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The details text starts empty and stays empty without a real result, so
                    // onPrepareDialog hides the stream section.
                    String ici = "";
                    // The progress dialog (id 3) is removed rather than dismissed, so it is
                    // created anew next time.
                    removeDialog(3);
                    // StreamInfo.empty() is compared by identity; only a real result fills in the
                    // listener details.
                    if (info != null && info != StreamInfo.empty())
                    {
                        String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                        {
                            // Example: item title "Station" and song "Tune" give "Station", two
                            // line separators, then "Tune".
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 shows the offline text and any other value the online
                        // text. Lines are joined with the platform line separator, and the bitrate
                        // line gets none after it, so the text does not end in an empty line.
                        String listenerStatus = getString(
                                (info.status == 0) ? R.string.metadata_status_offline : R.string.metadata_status_online);
                        ici += listenerStatus + newLine;
                        ici += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine;
                        ici += getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine;
                        ici += getString(R.string.metadata_max_listeners, info.maxListeners) + newLine;
                        ici += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = ici;
                    // Stream details have no artist, album or year, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates dialog 2 through onCreateDialog the first time and calls
                    // onPrepareDialog on every show, which copies the fields set above into the
                    // view.
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Brings the given playlist in line with the one held by the audio service and hands it to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Without a service or a new playlist nothing happens, not even setPlaylist.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // When the contents differ and the service holds some other playlist, nothing
                    // is changed and the service keeps its own playlist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    /* Move the current index so the UI highlight follows the playing track */
                    int curTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the item the service is
                    // actually playing. Otherwise the item is looked up in the new playlist, first
                    // as the same item, then by url. A result that fails isValidIndex leaves
                    // newPlaylist's current index as it was.
                    if (curTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(curTrackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            // Example: if the service's index 4 holds some other item than the one
                            // playing, and the playing item sits at index 7 in the new playlist, 7
                            // becomes current. An item found neither way leaves -1, which
                            // isValidIndex rejects.
                            curTrackIndex = newPlaylist.indexOf(currentItem);
                            if (curTrackIndex == -1)
                            {
                                curTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            curTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(curTrackIndex))
                    {
                        newPlaylist.setCurrentIndex(curTrackIndex);
                    }
                }
                /* Restore audio service tracking of player state */
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the contents match, when both are the same playlist, or when the
            // service had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Analytics labels for this screen: the type "Radio" here and, below, the localized
        // activity title.
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getResources().getString(R.string.Radio76635_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * The playlist is handed to the manager through setCurrentPlaylist before the SAVE intent
     * starts, so the service saves this instance.
     */
    private void savePlaylistToFile()
    {
        Intent serviceIntent = new Intent("com.dorvavia.Disco.Radio.Radio76635.PlaylistManager.action.SAVE", null, this, Radio76635_PlaylistManager.class);
        serviceIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76635_playlist.json");
        Radio76635_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Reschedules itself every 1000 ms only while the service reports playing. A position of -1 is
     * shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // The two branches differ only in whether the seek bar moves and which view
                    // schedules the next run; the time text follows the service in both.
                    int currentTime = audioService.getCurrentPosition();
                    if (currentTime != -1)
                    {
                        String currentTimeStr = TimeFormatter.format(currentTime);
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(currentTimeStr);
                    }
                    else
                    {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }

                    // The loop ends once the service stops playing; updateFromService starts it
                    // again after the next Playing broadcast, connection, start or playTrack.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    int currentTime = audioService.getCurrentPosition();
                    if (currentTime != -1)
                    {
                        String currentTimeStr = TimeFormatter.format(currentTime);
                        setCurrentTimeText(currentTimeStr);
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * One Toast is reused, so a new message replaces the text on screen instead of queueing
     * another toast.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                // Created with an empty text; setText below supplies the message each time.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means take the control color of the toolbar theme; if the theme attribute is
     * missing, toolbarThemeColor keeps its last value. The accent falls back to the same color.
     * The result tints play, pause, stop, the title and the time.
     */
    private void applyToolbarColor(int color)
    {
        if (color == -1)
        {
            Context context = this;
            int themeAttr = ThemeUtils.resolveThemeAttribute(context, R.attr.toolbar_theme);
            if (themeAttr != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(context, themeAttr));
                toolbarThemeColor = color;
            }
        }
        else
        {
            toolbarThemeColor = color;
        }
        toolbarThemeAccent = toolbarThemeColor;

        Context context = this;
        int themeAttr = ThemeUtils.resolveThemeAttribute(context, R.attr.toolbar_theme);
        if (themeAttr != 0)
        {
            toolbarThemeAccent = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(context, themeAttr), toolbarThemeColor);
        }

        // SRC_IN keeps each icon's shape and replaces its colors with the single tint.
        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null)
        {
            button.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.pause);
        if (button != null)
        {
            button.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(toolbarThemeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(toolbarThemeColor);
        }

        button = (ImageView)findViewById(R.id.stop);
        if (button != null)
        {
            button.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor)
    {
        // A primary color of -1 keeps the controls' current background.
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // The swatch's accent becomes the control tint; an accent of -1 makes applyToolbarColor
        // fall back to the theme color.
        applyToolbarColor(accentColor);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        // 50 is the request code used when the write-settings screen is opened in
        // requestSettingsPermission. If access is now granted, the stored request is replayed;
        // otherwise it is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (permissionRequestType != -1 && permissionRequestIndex != -1)
                {
                    checkPermissionThenSetRingtone(permissionRequestType, permissionRequestIndex);
                }
            }
            else
            {
                permissionRequestType = -1;
                permissionRequestIndex = -1;
            }
        }
        // The superclass still receives every result, code 50 included.
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Checks, in order: mounted external storage, a playlist, a valid position, an item that is
     * not a live stream and, for ringtones only, a phone. Each failure shows its own toast. On
     * success the item, folder and type go to SetRingtoneService.
     */
    private void setRingtoneFromItem(int position, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (this.playlist != null)
            {
                // An invalid position gives null here and ends in the could-not-get-selected-item
                // toast rather than an exception.
                AudioItem item = (playlist.isValidIndex(position) ? this.playlist.getItem(position) : null);
                if (item != null)
                {
                    if (!item.type.isLiveStream())
                    {
                        // Notification and alarm sounds are allowed on devices without a phone;
                        // ringtones are not.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            // AudioItem is Parcelable (onCreate reads one with getParcelable), so
                            // the whole item travels in the intent together with the folder and
                            // type.
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            serviceIntent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(serviceIntent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        // A live-stream item only gets a toast naming the requested kind of sound.
                        String name = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, name), Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String name = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, name), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button argument. Back
     * or a touch outside cancels the dialog and reaches the cancel listener, so every way of
     * leaving it ends in one of the two.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Stores the request so the asynchronous answers can resume it. requestType doubles as the
     * runtime permission request code, which onRequestPermissionsResult maps back: 1 ringtone, 2
     * notification, 3 alarm.
     */
    private void checkPermissionThenSetRingtone(int requestType, int position)
    {
        this.permissionRequestType = requestType;
        this.permissionRequestIndex = position;
        // Example: alarm for row 5 with storage not yet granted and no rationale due sends a
        // request with code 3; onRequestPermissionsResult then calls setRingtoneFromItem(5,
        // TYPE_ALARM) if it was granted, and clears the stored pair either way.
        if (ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale is due, the request is only made after the user confirms the
            // explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int button)
                    {
                        switch (button)
                        {
                            // Positive requests the permission with the stored type as request
                            // code, so onRequestPermissionsResult can pick the matching sound.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio76635.this, new String[]{
                                        permission.WRITE_EXTERNAL_STORAGE}, permissionRequestType);
                                break;
                            // Negative, or any other button, drops the stored request so a later
                            // result cannot act on it.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestType = -1;
                                permissionRequestIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        permissionRequestType = -1;
                        permissionRequestIndex = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        }
        else
        {
            // Already granted: the request is served at once, and an unknown type does nothing.
            switch (requestType)
            {
                case 1:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request was served at once, so nothing stays pending.
            permissionRequestType = -1;
            permissionRequestIndex = -1;
        }
    }

    /**
     * Sends the user to the system write-settings screen for this package. onActivityResult with
     * code 50 picks the stored request up again.
     */
    private void requestSettingsPermission(int requestType, int position)
    {
        this.permissionRequestType = requestType;
        this.permissionRequestIndex = position;
        // Example: ringtone for row 2 without write-settings access stores (1, 2) and shows the
        // explanation. OK opens the settings page; back in onActivityResult with access granted,
        // checkPermissionThenSetRingtone(1, 2) continues with the storage permission.
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int button)
            {
                switch (button)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the settings page for this app itself rather than
                        // a list of all apps.
                        intent.setData(Uri.parse("package:com.dorvavia.Disco.Radio"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestType = -1;
                        permissionRequestIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                permissionRequestType = -1;
                permissionRequestIndex = -1;
            }
        });
    }

    /**
     * Below API level M, write-settings access is fixed at install time, so true is returned.
     */
    private boolean canWriteSettings()
    {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /**
     * Accepts only the three RingtoneManager types used here; any other code throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneManagerTypeCode)
    {
        // resourceId starts at -1, but each case either sets it or throws, so getString never
        // receives -1.
        int resourceId = -1;
        switch (ringtoneManagerTypeCode)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneManagerTypeCode);
        }
        String name = getString(resourceId);
        return name;
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean phone = (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return phone;
    }

    /**
     * Gives "radio_event".
     */
    private static String getEventName()
    {
        String eventName = "Radio";
        eventName = eventName.toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Expand the playlist of song files to add metadata
     */
    private void expandPlaylist()
    {
        Intent serviceIntent = new Intent("com.dorvavia.Disco.Radio.Radio76635.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Radio76635_PlaylistManager.class);
        // A template playlist with path, order, repeat mode and id is set on the manager before
        // the EXPAND intent starts. The intent names the four resource arrays and asks for a save
        // after expanding.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio76635/radio_playlist_404187_432666_76635";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // The order comes from getPlaylistOrderMode, so a stored PLAYLIST_MODE carries over into
        // the expanded playlist.
        expander.shuffleMode = getPlaylistOrderMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name is the playlist id, the same id onCreate uses when it builds without
        // expanding.
        expander.id = getClass().getName();
        Radio76635_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio76635_track_files);
        serviceIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio76635_track_titles);
        serviceIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio76635_track_descriptions);
        serviceIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio76635_track_types);
        serviceIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76635_playlist.json");
        serviceIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        // The refresh item stays busy until PLAYLIST_EXPANDED or an expand error calls
        // hideRefreshProgress.
        updateRefreshMenuItem();
    }

    /**
     * Creates the adapter on the first call and swaps in the playlist afterwards. Then it restores
     * the scroll position saved under listIndex, and serves a pending auto-play request once a
     * service is known.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // The activity serves as context, click listener and context-menu listener for the
            // adapter, and the row layout is this screen's own.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio76635));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(this.playlist);
            }
        }

        // The saved row is restored on every refresh, so a playlist reloaded after the user
        // scrolled jumps to the row saved at the last pause or refresh, not to the row shown now.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // listIndex defaults to 0, the top of the list.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
        // A new sync pass starts with each refresh so cache states follow the new playlist.
        if (audioCacheService != null)
        {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }

        // If auto-play has been called for, start playing the playlist.
        if (this.playlist != null && audioService != null)
        {
            // If an index was specified, start at that track
            if (autoPlayTrackIndex >= 0)
            {
                // Playback starts only if the service is stopped, or is paused on a playlist that
                // is not this one. A playing service is never interrupted. Either way the index
                // request is used up.
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean notTheSameSong = playlist.isSamePlaylist(servicePlaylist);
                // Example: a stopped service, or one paused on another playlist, plays the index;
                // one paused on this playlist, or one playing anything, does not. notTheSameSong
                // holds the isSamePlaylist result.
                if (audioService.isStopped() || (audioService.isPaused() && !notTheSameSong))
                {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else if (autoPlayOnStart)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean notTheSameSong = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !notTheSameSong))
                {
                    playTrack(0);
                }
            }
            else
            {
                // Nothing was requested, so autoPlayOnStart needs no reset.
                return;
            }
            // Reached after either request branch, so an index request also cancels
            // autoPlayOnStart.
            autoPlayOnStart = false;
        }
    }

    /**
     * A shared file for the audio modes, separate from the per-activity getPreferences file that
     * holds the list position and player state.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.dorvavia.Disco.Radio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Priority: a saved PLAYLIST_MODE name, then the local playlist's mode, then the service's
     * mode, then SEQUENTIAL. Example: nothing saved and a local playlist in SHUFFLE gives SHUFFLE.
     * A stored name that matches no ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistOrderMode()
    {
        Playlist.ShuffleMode orderMode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null)
        {
            orderMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (orderMode == null)
        {
            if (this.playlist != null)
            {
                return this.playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            orderMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return orderMode;
    }

    /**
     * Sets the order on both the local and the service playlist objects, persists it under
     * PLAYLIST_MODE with a synchronous commit, and shows only a non-empty message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }
        // The service's playlist is set too, which matters whenever it is a different object from
        // the local one.
        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The repeat mode goes through the service setter, onto the local playlist and into
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            // The service takes the repeat mode through its setter, while setPlaylistMode writes
            // the order straight onto the service's playlist.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible (-1), plus the player
     * state and current track. Nothing is saved without a layout manager.
     */
    private void savePlaylistState()
    {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        if (this.layoutManager != null)
        {
            // Example: rows 3 to 9 fully visible saves 3; an empty list, or one row taller than
            // the screen, gives -1 and saves 0.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null)
                    {
                        // playerState holds the name of the playlist's playback state and
                        // currentTrack its index, which may be -1; both sit in the per-activity
                        // preferences next to listIndex.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service and a local playlist exist and the service holds the same
     * playlist. Most updates from the service depend on this.
     */
    private boolean isPlaylistPlayingHere()
    {
        return (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * The local index moves even when playback cannot start. Playback needs an adapter item at
     * position and a service reference.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null)
        {
            // The service gets this playlist and auto-play on load is switched off before the
            // start intent, so the TRACK_INDEX extra names a position in this playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlayOnLoad(false);
            // The service is started, not only bound, so playback goes on after onStop unbinds.
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            // Clearing the cached title view makes updateFromService rewrite the title from the
            // service.
            trackTitleView = null;
            // When not yet bound, the start intent doubles as the bind intent, and
            // onServiceConnected does the refresh.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            updateFromService();
        }
    }

    /**
     * A missing view makes the call do nothing, and the view is looked up again on each call until
     * it exists.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text)
    {
        // statusText keeps the title even when the view is missing, so it survives in the saved
        // state.
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Called when the activity is no longer in the foreground and the focus
     * is going to another activity.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // Writing on every pause stores list position and player state before the screen can be
        // stopped or destroyed.
        savePlaylistState();

        // Reset here; onRetainCustomNonConfigurationInstance sets it to true during a
        // configuration change.
        configChanging = false;
    }

    @Override
    protected void onDestroy()
    {
        // The running fetch is cancelled, and the references to the item and the service are
        // dropped.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (blinkRunnable != null)
        {
            // The blink is stopped so no further tick reaches this screen's views.
            blinkRunnable.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // When the superclass signals a delayed ad load, the content ad goes into the same layout
        // onCreate used.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        /* If the playlist hasn't been saved, save it here */
        if (playlistExpandable && !Radio76635_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistToFile();
        }
        // The sync task is cancelled; its loops check isCancelled between tracks.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding leaves audioService set; onStart refreshes from it before the new binding
        // completes.
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        // Each receiver registered in onStart is unregistered and nulled here, so onStart
        // registers it again.
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped and looked up again on next use.
        trackTitleView = null;
        seekBar = null;
        // Leaving the screen collapses the refresh item; onCreate and onRestart request the
        // progress again when an expand is still running or newly started.
        hideRefreshProgress();
    }

    /**
     * Before the menu exists, showRefreshProgress records the request, and onCreateOptionsMenu
     * applies it later.
     */
    private void updateRefreshMenuItem()
    {
        if (refreshMenuItem != null)
        {
            // Expanding the action view shows a refresh in progress, and the pending flag is
            // cleared because the request has now been applied.
            MenuItemCompat.expandActionView(refreshMenuItem);
            showRefreshProgress = false;
        }
        else
        {
            showRefreshProgress = true;
        }
    }

    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        showRefreshProgress = false;
    }

    /**
     * Only refreshes while the service holds this playlist. The title is fetched only when the
     * cached title view was cleared (by onStop or playTrack). The position updater is scheduled
     * while playing.
     */
    private void updateFromService()
    {
        if (audioService != null)
        {
            if (isPlaylistPlayingHere())
            {
                // Without a track the time shows 0:00 and no title is fetched; the buttons below
                // follow the service either way.
                boolean usingService = audioService.hasTrack();
                if (usingService)
                {
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentTime = audioService.getCurrentPosition();
                    String currentTimeStr = "";
                    if (currentTime != -1)
                    {
                        currentTimeStr = TimeFormatter.format(currentTime);
                    }
                    else
                    {
                        currentTimeStr = "0:00";
                    }
                    setCurrentTimeText(currentTimeStr);
                    // The updater is posted on the time view, so no run is scheduled while that
                    // view does not exist.
                    if (audioService.isPlaying() && currentTimeView != null)
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    setCurrentTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        int id = view.getId();
        // Play hands this playlist to the service and starts at its current index, or at 0 without
        // a playlist.
        if (id == R.id.play)
        {
            // Without a service reference the click does nothing; a binding from onStart or
            // playTrack must have connected at least once.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The current index goes out as TRACK_INDEX, and 0 when there is no playlist;
                // elsewhere a current index of -1 means no current track.
                serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
                startService(serviceIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                // Pause and stop go out as start intents built from the service's own action
                // getters and class, whatever playlist the service holds.
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // When the service plays this playlist it moves tracks itself. Otherwise only the
            // local index moves and the rows are redrawn.
            if (isPlaylistPlayingHere())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlaylistPlayingHere())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Switches between SEQUENTIAL and SHUFFLE.
            if (getPlaylistOrderMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its toast.
            // Without a playlist the cycle starts from OFF, so the first tap selects ONE_TRACK,
            // which setRepeatMode still hands to the service and saves.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
            {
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is shown when room allows, with the share icon; otherwise it is removed
        // entirely.
        if (shareMenuVisible)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        /* Get the refresh menu item so we can enable/disable it quickly later */
        if (needRefreshAction)
        {
            // refreshMenuItem is kept only while a refresh is possible. A progress request
            // recorded before the menu existed is applied now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.showRefreshProgress)
            {
                updateRefreshMenuItem();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Called when a menu item has been selected by the user.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handled starts true; each branch that leaves it false hands the item to the superclass,
        // whose answer then decides the result.
        boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.stop:
                // Sends the same stop intent as the stop button.
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // handled stays false, so the superclass also gets the item after the mode is set.
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode orderMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(orderMode, null);
                handled = false;
            }
                break;

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode orderMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(orderMode, null);
                handled = false;
            }
                break;

            // Repeat items need a playlist; without one the item falls through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.share:
                // Prefers the service's now-playing text (unless it is no_track), plus a stream
                // url. Otherwise it uses the local current item, and failing that the station name
                // for defaultIconId.
                String statusText = "";
                // The local statusText declared above hides the field of the same name, so sharing
                // never changes the saved title.
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlayingText = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title, but a shareable stream
                    // uri is still added below.
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                    {
                        statusText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri())
                    {
                        if (statusText.length() > 0)
                        {
                            statusText += " ";
                        }
                        statusText += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    statusText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (statusText.length() == 0)
                {
                    statusText = getString(R.string.listening_to, StationNames.getName(Radio76635.this, defaultIconId));
                }
                // ACTION_SEND with text/plain lets the user pick any app that accepts plain text.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_TEXT, statusText);
                startActivity(emailIntent);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The list position is saved before the playlist is rebuilt.
                savePlaylistState();
                // expandPlaylist shows the refresh progress until the manager answers.
                expandPlaylist();
                String eventName = getEventName();
                String title = getActivityTitleForAnalytics();
                break;

            default:
                handled = false;
                break;
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                handled = true;
            }
        }

        return handled;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 are the request types from checkPermissionThenSetRingtone. An empty
        // grantResults, as when the request is interrupted, counts as denied.
        switch (requestCode)
        {
            case 1:
                // The stored position is read here before being reset below, so the track is the
                // one chosen before the permission prompt.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(permissionRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(permissionRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(permissionRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Every answer, granted or not, ends the pending request.
        permissionRequestType = -1;
        permissionRequestIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            // After a restart, a playlist in EXPANDED state is expanded again, and a SAVED one is
            // reloaded with a maximum age of one day (86,400,000 ms).
            PlaylistStatus status = Radio76635_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAgeMillis = 24 * 60 * 60 * 1000L;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change; onPause clears it for the next cycle.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Sets up the controls and list, restores the saved dialog, title and refresh state, reads the
     * auto-play extra and starts the playlist load or build. Services and receivers are left to
     * onStart, so the manager's answer to a load started here is heard once onStart has registered
     * playlistReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Obtained first because onStart's registrations use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio76635_activity_title);

        // Set up handlers for player controls
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from radio_controls.
            stub.setInflatedId(-1);

            // Inflate ViewStub and get new root view
            View inflatedView = stub.inflate();
            // A null result hides the stub.
            if (inflatedView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up after the stub is inflated and routes its clicks to onClick.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; the next lines use it without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so it can skip some layout passes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultIconId == -1)
        {
            defaultIconId = StationNames.getDefaultIndex(this);
        }

        boolean showTrackInfo = false;
        if (savedInstanceState != null)
        {
            // These keys must match the ones written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            /* If track info was being fetched, fetch it again */
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was running when the state was saved runs again when dialog 3 is
            // prepared.
            if (pendingTrackItem != null)
            {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A saved title is shown at once, before any broadcast from the service.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        // The extra is read only on a first creation; a recreated screen keeps autoPlayTrackIndex
        // at -1, so the request is not repeated.
        if (intent != null && savedInstanceState == null)
        {
            // AutoPlayTrack is a track index; -1 or a missing extra means no auto-play.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Playing from track 0 on start is off here; playback on connection comes from the
        // AutoPlayTrack extra.
        autoPlayOnStart = false;

        /* Build the playlist if it doesn't already exist */
        if (!Radio76635_PlaylistManager.isLoading(this))
        {
            // A load or build starts only while the manager is idle. Otherwise its pending result
            // arrives through playlistReceiver once onStart registers it.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio76635_track_types, R.array.Radio76635_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // While track info is showing or being fetched, 0 is passed instead of one day
                // (86,400,000 ms).
                long maxAgeMillis = (showingTrackInfo || showTrackInfo) ? 0 : 24 * 60 * 60 * 1000L;
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // Without expandable tracks, the playlist is built directly from the resource
                // arrays and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio76635/radio_playlist_404187_432666_76635";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio76635_track_files,
                        R.array.Radio76635_track_titles, R.array.Radio76635_track_descriptions, R.array.Radio76635_track_types);
                // Same settings as the template in expandPlaylist: automatic source, stored order
                // mode, repeat off and the class name as id.
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistOrderMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                this.playlist = loaded.build();
                // The adapter gets the playlist now; the service receives it later, in
                // onServiceConnected.
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // On a first creation while the manager is busy, the flags are derived again; after
            // recreation they come from the saved state.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio76635_track_types, R.array.Radio76635_track_files);
                this.needRefreshAction = playlistExpandable;
            }

            // An expand still running from an earlier instance gets its progress back once the
            // menu exists.
            if (Radio76635_PlaylistManager.isExpanding(this))
            {
                updateRefreshMenuItem();
            }
        }

        // Volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            this.rotation = display.getRotation();
        }

        // -1 asks applyToolbarColor for the theme color.
        applyToolbarColor(-1);
    }

    /**
     * Saves the track info dialog state and other GUI variables so they can be restored later.
     *
     * @param savedInstanceState the state bundle to persist GUI variables to for restoration
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Present only while a fetch is pending; onCreate runs it again.
        if (pendingTrackItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog. When the dialog is not showing,
        // TrackInfoScrollY is not written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null)
            {
                trackInfoScrollY = scroll.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // The refresh flags are kept so a recreated screen restores them; onCreate derives them
        // again only when the manager is idle, or on a first creation while it is busy.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Fills in the track info dialog, or starts fetching the track info while the progress dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
                // Each optional section (artist, album, year, stream details, description) shows
                // its heading, line and text only when its value is non-empty.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // A missing or empty title shows track_has_no_title.
                        String text = (trackInfoTitle == null || trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : trackInfoTitle;
                        textView.setText(text);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null)
                            {
                                // Scrolling is posted so it runs after the dialog lays out its new
                                // text. It only happens when a description is shown.
                                scroll.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                /*
                 * Fetch the track info in an AsyncTask while the progress
                 * dialog is shown.
                 */
                if (pendingTrackItem != null)
                {
                    // Example: Track info on row 4 stores that item and shows dialog 3; this case
                    // starts a task whose listener removes dialog 3 and shows dialog 2 with the
                    // results.
                    final AudioItem item = pendingTrackItem;
                    // Live streams fetch stream details unless the url matches lastBadHtml; in
                    // that case the dialog opens with empty details.
                    if (item.type.isLiveStream())
                    {
                        if (isDifferentFromLastBad(item.uri))
                        {
                            pendingTrackItem = item;
                            StreamInfoListener listener = new StreamInfoListener(this, item);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            trackInfoTask = streamInfoTask;
                            // The listener holds the item captured here, so its result is shown
                            // for that item even if pendingTrackItem changes meanwhile.
                            streamInfoTask.execute(new String[]{item.uri});
                            break;
                        }
                        else
                        {
                            // showTrackInfo treats StreamInfo.empty() as no result and shows only
                            // title and description.
                            showTrackInfo(item, StreamInfo.empty());
                            break;
                        }
                    }
                    else
                    {
                        this.pendingTrackItem = item;
                        TrackInfoListener callback = new TrackInfoListener(this, item);
                        // Bundled assets are opened by path, prefixed with the playlist folder
                        // when one is set. Other tracks go by url to FileInfoTask.
                        if (item.isAsset())
                        {
                            /* For bundled tracks, read the metadata from the asset file. */
                            MetadataLoader metadataLoader = new MetadataLoader(callback);
                            trackInfoTask = metadataLoader;
                            try
                            {
                                String path = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                {
                                    path = folder + "/" + path;
                                }
                                // openFd throws an IOException for an asset it cannot open, such
                                // as a missing or compressed one, and the catch below turns that
                                // into the untagged fallback.
                                metadataLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException ioe)
                            {
                                // openFd throws IOException when the asset cannot be opened. The
                                // fetch is then dropped and ItemInfoRunnable is posted for the
                                // item.
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                this.pendingTrackItem = null;
                                if (handler != null)
                                {
                                    handler.post(new ItemInfoRunnable(this, item));
                                }
                            }
                        }
                        else
                        {
                            FileInfoTask fileInfoTask = new FileInfoTask(callback);
                            trackInfoTask = fileInfoTask;
                            // FileInfoTask receives the uri and reports to the same tag callback
                            // as the asset path.
                            fileInfoTask.execute(new String[]{item.uri});
                        }
                    }
                }
                /* Must have canceled out of the operation. Dismiss the dialog. */
                else
                {
                    if (handler != null)
                    {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * The platform creates each dialog id once through this method and reuses it until
     * removeDialog drops it, which is why removing dialog 3 lets a later showDialog(3) build a new
     * progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        final Dialog dlg;
        final AlertDialog.Builder builder;
        switch (id)
        {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its children.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int button)
                            {
                                // Any button or cancel ends showingTrackInfo, so the dialog is not
                                // brought back after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });
                dlg = builder.create();
                break;

            case 3:
                // Indeterminate: it shows only that a fetch is running. Back cancels it through
                // the listener below.
                final ProgressDialog progDlg = new ProgressDialog(this);
                progDlg.setMessage(getString(R.string.getting_track_info));
                progDlg.setIndeterminate(true);
                progDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the fetch and removes the dialog so it is created anew
                        // next time.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dlg = progDlg;
                break;
            default:
                dlg = super.onCreateDialog(id);
        }

        return dlg;
    }

    /**
     * Background pass that brings the cache entries of every playlist track in line with file
     * presence, network state and playback. A true result redraws the list. doInBackground
     * dereferences the activity field, so it has to be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean>
    {
        /**
         * Read from the background thread in doInBackground, so the pass sees the activity's
         * fields as they are at each read.
         */
        Radio76635 activity;

        @Override
        protected final void onPostExecute(Boolean dirty)
        {
            // A cancelled task never touches the list.
            if (!isCancelled())
            {
                // The Boolean from doInBackground is never null, so unboxing it here cannot fail.
                if (dirty)
                {
                    if (activity.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Boolean doInBackground(Object... params)
        {
            // Playlist and service are read once into locals, so a swap on the main thread during
            // the pass does not change which objects are scanned; audioCacheService, by contrast,
            // is read through the activity each time.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean dataAvailable, dirty = false;
            if (playlist != null && activity.audioCacheService != null)
            {
                // Network state is sampled once per run and used for every track.
                dataAvailable = NetworkState.isDownloadAllowed();
                if (audioService != null)
                {
                    boolean usingService = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is matched
                    // instead of the service's current item.
                    AudioItem nowPlayingAudioItem = usingService ? audioService.getCurrentItem() : AudioItem.empty();

                    int n = playlist.size();
                    // Cancelling stops the loop between tracks. A cancelled task gets onCancelled
                    // instead of onPostExecute, so its result is never applied.
                    for (int i = 0; i < n && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean nowPlaying = item.isSameAs(nowPlayingAudioItem);
                            if (activity.audioCacheService.contains(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                /* Pinned items must still have their file on storage */
                                if (cacheItem.cached)
                                {
                                    // A pinned entry keeps its flag only while its file exists
                                    // on storage. Otherwise the flag is cleared and the list
                                    // marked dirty.
                                    if (!(activity.audioCacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()))
                                    {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        dirty = true;
                                    }
                                }
                                else
                                {
                                    // A downloaded entry is flagged again when the same checks
                                    // pass, and reset to NONE otherwise. Either way the list is
                                    // marked dirty.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        /* Mark ready again if the file exists, otherwise not cached. */
                                        if (activity.audioCacheService != null && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())
                                        {
                                            activity.audioCacheService.setItemFlag(url, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        dirty = true;
                                    }
                                }

                                /*
                                 * If we're queued for download and we can
                                 * download, initiate the download
                                 */
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are enqueued only while data is available, and
                                // only for downloadable tracks that are not live streams.
                                if (dataAvailable && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                }
                                /* Items no longer playing are marked stopped */
                                else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                {
                                    // Entries still marked playing or streaming are set to STOPPED
                                    // unless they are the service's current track from this
                                    // playlist.
                                    if (!usingService || !nowPlaying)
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }

                            /* Always reflect the current playing state */
                            if (usingService)
                            {
                                // Only the current track's entry mirrors the service: streaming,
                                // playing or paused. A stopped service leaves the entry as it is.
                                if (!(nowPlaying))
                                {
                                    // Every other track leaves here and skips the mirroring below.
                                    continue;
                                }

                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    dirty = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service only the file checks run; no playback state is
                    // mirrored.
                    int n = playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (activity.audioCacheService.contains(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                /* Pinned items must still have their file on storage */
                                if (cacheItem.cached)
                                {
                                    if (!(activity.audioCacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()))
                                    {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        dirty = true;
                                    }
                                }
                                else
                                {
                                    /*
                                     * Mark ready again if the file exists.
                                     * Otherwise mark not ready.
                                     */
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        if (activity.audioCacheService != null && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())
                                        {
                                            activity.audioCacheService.setItemFlag(url, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        dirty = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(dirty);
        }
    }

    /**
     * Play and pause are never both visible. Playing counts only while the service holds this
     * playlist.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean isPlaying = playing && isPlaylistPlayingHere();
        if (this.playButton == null)
        {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            if (isPlaying)
            {
                this.playButton.setVisibility(View.GONE);
            }
            else
            {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            if (isPlaying)
            {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Plays the selected track. This happens when an item in the recyclerView is clicked.
     */
    @Override
    public final void onItemClick(int position)
    {
        String eventInfo;
        String eventName;
        // Negative positions are ignored.
        if (position < 0)
        {
            return;
        }

        // Playback goes through playTrack, which also binds the service when no binding exists
        // yet.
        playTrack(position);

        eventName = Radio76635.getEventName();
        eventInfo = this.getActivityTitleForAnalytics();
    }

    /**
     * Fills the context menu of a track. The track position is passed as the item id of every entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // The group id of each entry selects the action (1 ringtone, 2 notification, 3 alarm, 4
        // share, 6 track info). The item id is the track position, read back in
        // onContextItemSelected.
        if (this.playlist != null && this.playlist.isValidIndex(position))
        {
            AudioItem item = this.playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for an existing item; the permission-gated entries
                // are added even when the item is null.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone needs a phone as well as ringtoneAllowed, the same rule as
            // setRingtoneFromItem.
            if (this.ringtoneAllowed && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles a context menu selection. The item id holds the track position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the track position; -1 goes to the superclass.
        int index = item.getItemId();
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId)
        {
            case 1:
            {
                // Without write-settings access the settings screen is requested first; with it,
                // the storage permission is checked next.
                if (this.ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        checkPermissionThenSetRingtone(1, index);
                    }
                    else
                    {
                        requestSettingsPermission(1, index);
                    }
                }
            }
            break;

            // Notification and alarm follow the same two steps as ringtone: write-settings access
            // first, then the storage permission.
            case 2:
            {
                if (this.notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        checkPermissionThenSetRingtone(2, index);
                    }
                    else
                    {
                        requestSettingsPermission(2, index);
                    }
                }
            }
            break;

            case 3:
            {
                if (this.alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        checkPermissionThenSetRingtone(3, index);
                    }
                    else
                    {
                        requestSettingsPermission(3, index);
                    }
                }
            }
            break;

            case 4:
            {
                if (this.shareAllowed)
                {
                    // Uses the same fallback text as the share menu item when the built text is
                    // empty.
                    Intent emailIntent = null;
                    if (this.playlist != null)
                    {
                        AudioItem selectedItem = this.playlist.getItem(index);
                        if (selectedItem != null)
                        {
                            // The text describes the selected row, not what the service is
                            // playing, unlike the share item in the options menu.
                            String statusText = buildNowPlayingText(selectedItem);
                            if (statusText.length() == 0)
                            {
                                statusText = getString(R.string.listening_to, StationNames.getName(Radio76635.this, defaultIconId));
                            }
                            emailIntent = new Intent(Intent.ACTION_SEND);
                            emailIntent.setType("text/plain");
                            emailIntent.putExtra(Intent.EXTRA_TEXT, statusText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (emailIntent != null)
                    {
                        startActivity(emailIntent);
                    }
                }
            }
            break;

            case 6:
            {
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        // The item is stored before dialog 3 is shown; its onPrepareDialog starts
                        // the fetch.
                        this.pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
            }
            break;

            case 11:
            {
                if (this.playlist != null)
                {
                    AudioItem selectedItem = this.playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                    {
                        // Two separate request codes from IdGenerator keep the play and load
                        // PendingIntents from replacing each other, since PendingIntents with the
                        // same code and equal intents are shared.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = selectedItem.title;
                        // The service is named by class rather than through audioService, so this
                        // works while no service is bound.
                        Intent playIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
                        if (playlist != null)
                        {
                            playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio76635_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TITLE", title);
                        }
                        Intent loadPlaylistIntent = Radio76635_PlaylistManager.createLoadIntent(this, "Radio76635_playlist.json");
                        playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                        // The play intent carries the track index, player type 3, the playlist id,
                        // the manager prefix, the title and a PendingIntent that loads the
                        // playlist file; it is handed to the cache service for auto-play.
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null)
                        {
                            // Without a bound cache service, the same request goes out as a
                            // DOWNLOAD start intent with AUTOPLAY true.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(selectedItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent serviceIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", selectedItem.uri);
                                serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            case 12:
            {
                if (this.playlist != null)
                {
                    AudioItem selectedItem = this.playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            // Queues a download without auto-play.
                            audioCacheService.enqueueDownload(selectedItem.uri);
                        }
                        else
                        {
                            Intent serviceIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                    AudioCacheService.class);
                            // The DOWNLOAD start intent here carries AUTOPLAY false and no
                            // PendingIntent.
                            serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", selectedItem.uri);
                            serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
            }
            break;

            // Cancelling needs a bound cache service; without one the selection does nothing.
            case 13:
            {
                if (this.playlist != null && audioCacheService != null)
                {
                    AudioItem selectedItem = this.playlist.getItem(index);
                    if (selectedItem != null)
                    {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
            }
            break;

            // Both ids play the selected track, just like a row click.
            case 14:
            case 15:
            {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

            case 16:
            {
                // Pause and stop act only on the track the service is currently playing from this
                // playlist.
                if (this.audioService != null && this.playlist != null &&
                        this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlayOnLoad(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            break;

            // Stop uses the same guard as pause in group 16.
            case 17:
            {
                if (this.audioService != null && this.playlist != null &&
                        this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlayOnLoad(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            break;

            case 18:
            {
                boolean updated = false;
                if (this.audioService != null && this.playlist != null)
                {
                    // The playing track is released from the service before it is unpinned. Other
                    // tracks are only unpinned, and only with a bound cache service.
                    if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index))
                    {
                        // replay goes straight to the service object, not through a start intent
                        // like pause and stop.
                        audioService.playerType = 3;
                        audioService.setAutoPlayOnLoad(false);
                        audioService.replay();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(this.playlist.getUri(index), 0);
                        }
                        updated = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(this.playlist.getUri(index), 0);
                        updated = true;
                    }

                    if (updated)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            case 19:
            {
                if (this.playlist != null)
                {
                    AudioItem selectedItem = this.playlist.getItem(index);
                    if (selectedItem != null)
                    {
                        // Deletes through the bound cache service or, when it is unbound, through
                        // a DELETE start intent.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteItem(selectedItem.uri);
                        }
                        else
                        {
                            Intent serviceIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DELETE", null, getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", selectedItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
            }
            break;

            default:
                // Unknown groups go to the superclass, whose answer is returned.
                return super.onContextItemSelected(item);
        }

        // Every handled group reports true, even when its guard let nothing happen.
        return true;
    }

    /**
     * Connects to the audio service and starts listening for the service broadcasts.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        this.preferredPlayerType = PodcastPreferences.getPlayerType(this);

        /* Connect to the required services */
        if (!this.serviceBound && !this.serviceBinding)
        {
            Context context = this;
            // serviceBinding blocks a second bind while the first one still waits for
            // onServiceConnected.
            this.serviceBinding = true;
            // BIND_AUTO_CREATE creates the service for this binding if it is not already running.
            Intent serviceIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.START", null, context, AudioService.class);
            serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
        {
            // The cache service is bound without an action; its connection callback starts the
            // first sync pass.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        /* Start listening for audio service broadcasts */
        if (audioServiceReceiver == null)
        {
            // Local broadcasts only, so only senders in this process reach these receivers.
            IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.ERROR");
            // Each filter adds CATEGORY_DEFAULT; a broadcast matches only if every category it
            // carries is in the filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.Radio76635.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio76635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio76635.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio76635.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio76635.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes from the service reference kept from before onStop. A new binding calls
        // updateFromService again once connected.
        updateFromService();
    }

    /**
     * Live-stream lookup result for one captured item.
     */
    static final class StreamInfoListener implements StreamInfoTask.ResultListener
    {
        /**
         * The listener keeps strong references to the activity and the item for as long as its
         * task holds it.
         */
        final AudioItem item;
        final Radio76635 activity;

        StreamInfoListener(final Radio76635 radio, final AudioItem item)
        {
            this.activity = radio;
            this.item = item;
        }

        @Override
        public final void onResult(final StreamInfo info)
        {
            // Shows the stream info for the item captured at creation.
            activity.showTrackInfo(item, info);
        }

        @Override
        public final void onError(final String html, final int type)
        {
            // Only types -3 and -1 keep the page in lastBadHtml; other errors are dropped.
            if ((type != StreamInfoTask.ERROR_NO_SERVER) && (type != StreamInfoTask.ERROR_NOT_STATS_PAGE))
                return;
            activity.lastBadHtml = html;
        }
    }

    /**
     * Tags of a file or asset track.
     */
    static final class TrackInfoListener implements TrackInfoCallback
    {
        final AudioItem item;
        final Radio76635 activity;

        TrackInfoListener(final Radio76635 radio, final AudioItem item)
        {
            this.activity = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo metadata)
        {
            // Closes dialog 3 before showing the track info in dialog 2.
            activity.removeDialog(3);
            activity.trackInfoTask = null;
            // The title comes from the item, not from the tags; artist, album and year come from
            // the metadata when there is any.
            activity.trackInfoTitle = item.title;
            if (metadata != null)
            {
                activity.trackInfoArtist = metadata.artist;
                activity.trackInfoAlbum = metadata.album;
                activity.trackInfoYear = metadata.year;
            }
            else
            {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            // Always cleared on this path, with or without metadata.
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.pendingTrackItem = null;
            activity.showDialog(2);
        }
    }

    /**
     * Posted when the asset cannot be opened.
     */
    static final class ItemInfoRunnable implements Runnable
    {
        final AudioItem item;
        final Radio76635 activity;

        ItemInfoRunnable(final Radio76635 radio, final AudioItem item)
        {
            this.activity = radio;
            this.item = item;
        }

        @Override
        public final void run()
        {
            // Fallback without metadata: same fields as the metadata listener, all blank but title
            // and description.
            activity.removeDialog(3);
            activity.trackInfoTask = null;
            // The pending item is cleared before the fields are set here, unlike the metadata
            // listener.
            activity.pendingTrackItem = null;
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    /**
     * Posted when track info is asked for without a pending item.
     */
    static final class TrackInfoErrorRunnable implements Runnable
    {
        final Radio76635 activity;

        TrackInfoErrorRunnable(final Radio76635 radio)
        {
            this.activity = radio;
        }

        @Override
        public final void run()
        {
            // Closes dialog 3 and reports the failure with a toast instead.
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
