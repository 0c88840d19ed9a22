/*
 * Shows a radio playlist as an Android activity, with a RecyclerView of tracks and a control bar
 * that plays, pauses, stops and steps through them by sending intents to a bound AudioService. The
 * playlist is either built at once from array resources or loaded and expanded by
 * Radio76629_PlaylistManager, which answers through local broadcasts handled by
 * PlaylistManagerReceiver. AudioServiceReceiver copies the player's state, position and text into
 * the controls. Binding and receiver registration happen in onStart and are undone in onStop, so
 * the broadcast handlers only run while the activity is started. A bound AudioCacheService is
 * reconciled with files on disk by CacheSyncTask, track info is fetched by background tasks and
 * shown in managed dialogs, and setting a ringtone first passes write-settings and storage
 * permission checks.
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
 * Acts as its own click listener for the control bar and as the list adapter's item click and
 * context menu listener, so row taps arrive in onItemClick and row menus are built in
 * onCreateItemContextMenu.
 */
public class Radio76629 extends AndromoActivity
            implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    // Constants
    private static final int DialogTrackInfo = 2;
    /**
     * Managed dialog ids for showDialog: the wait dialog's onPrepareDialog step starts the lookup,
     * and each finished lookup removes it and shows DialogTrackInfo.
     */
    private static final int DialogWaitForTrackInfo = 3;
    /**
     * Request codes 1 to 3 travel through ActivityCompat.requestPermissions and
     * permissionRequestCode, and saveWithPermission and onRequestPermissionsResult map each one
     * back to a RingtoneManager type.
     */
    private static final int PermissionRequestSetRingtone = 1;
    private static final int PermissionRequestSetNotification = 2;
    private static final int PermissionRequestSetAlarm = 3;
    /**
     * Context menu group ids: onCreateItemContextMenu adds each entry with one of these as its
     * group and the row position as its item id, so onContextItemSelected switches on the group
     * and takes the track index from the item id.
     */
    private static final int ContextMenuRingtone = 1;
    private static final int ContextMenuNotificationSound = 2;
    private static final int ContextMenuAlarmSound = 3;
    private static final int ContextMenuShare = 4;
    private static final int ContextMenuTrackInfo = 6;
    private static final int ContextMenuPlay = 11;
    private static final int ContextMenuCache = 12;
    private static final int ContextMenuStopCaching = 13;
    private static final int ContextMenuResume = 14;
    private static final int ContextMenuReplay = 15;
    private static final int ContextMenuPause = 16;
    private static final int ContextMenuStop = 17;
    private static final int ContextMenuInvalidateCache = 18;
    private static final int ContextMenuDeleteFile = 19;
    /**
     * Log file names given to the cache service when it connects: this one through prefetch, the
     * next one through setCurrentFile.
     */
    private static final String AUDIO_LOG_FILE = "Radio76629_cache.dat";
    private static final String AUDIO_CACHE_LOG_FILE = "audio_cache.dat";
    /**
     * Name given to every PlaylistExpander built here, in onCreate's synchronous path and in
     * expandPlaylist alike, so both routes produce playlists under one name.
     */
    private static final String PlaylistHashName = "Radio76629/radio_playlist_404187_432666_76629";
    /**
     * Playlist file the manager service loads, saves and expands into; the same name goes into the
     * load intent attached to cache-then-play requests.
     */
    private static final String PlaylistFileName = "Radio76629_playlist.json";

    // Class state
    private static boolean ready = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable is
     * its only use here.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Track info dialog data
    int trackInfoScrollY;
    /**
     * Text for the track info dialog's sections; onPrepareDialog hides any section whose string is
     * null or empty, and all of them are saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a lookup is under way, and it is saved as a
     * Parcelable so onCreate knows a lookup was in progress.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task, whichever of the three task classes started it; kept so the wait
     * dialog's cancel and onDestroy can cancel it with interruption.
     */
    TrackInfoTask infoTask;
    /**
     * Value passed to the stream lookup's onError for the no-server and not-stats-page codes;
     * hasNewHtml compares a stream uri against it so that uri is not queried again. Volatile makes
     * each write visible to every thread reading the field.
     */
    volatile String lastBadHtml;

    // Track layout-related data
    private View trackInfoView;
    /**
     * True while the track info dialog is meant to be on screen; its OK button and cancel clear
     * it, and it is saved so a recreated activity refills the restored dialog.
     */
    boolean showingTrackInfo;
    /**
     * Last toolbar swatch applied to the music controls; onToolbarSwatchReady leaves it unchanged
     * when the swatch is opaque white.
     */
    private int swatchColor;
    /**
     * Icon and text color for the player controls; applyThemeColor replaces this default with the
     * toolbar theme's text color when a theme resolves.
     */
    private int themeColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    /**
     * Set when Playlist.isExpandable reports that the track resources need the manager service; it
     * selects async loading in onCreate, resuming the manager in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next setupAdapter or service connection starts track 0 and clears the flag;
     * onCreate always begins with it false.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    // Audio index data
    private Playlist playlist;
    /**
     * Bound player, set in onServiceConnected and cleared only in onDestroy, so it can outlive the
     * unbind in onStop; nearly every use checks it for null.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Station used for the share text fallback; onCreate replaces -1 with StationNames' default.
     */
    int stationIndex = -1;
    /**
     * Player type read from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    // Audio service flags
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheServiceBound;
    /**
     * Gate which context menu entries are added and which selections act; with these initial
     * values the ringtone, notification and alarm entries are left out and share is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Keeps the share action in the options menu; false removes it.
     */
    private boolean shareVisible = true;

    // Playing music related control references
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Flip-flop used by progressTicker: each tick applies it to the time view's visibility and
     * then inverts it.
     */
    private boolean timeVisible = false;
    /**
     * Track index from the starting intent's AutoPlayTrack extra, -1 for none; setupAdapter or the
     * service connection consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Single toast reused by showToast so a new message replaces the text of the one already on
     * screen.
     */
    private Toast toast = null;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted to
     * it may touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    // Streaming audio control references
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu then starts it, and the flag is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu; set together with playlistExpandable and saved
     * across recreation.
     */
    private boolean refreshNeeded;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private String statusText;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession pendingLoaderRef;
    /**
     * Latest cache reconciliation task; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * All three receivers register through this manager, so only broadcasts sent inside this app
     * process reach them.
     */
    private LocalBroadcastManager localBroadcaster;
    /**
     * Pending sound request, -1 when none: kept while the user visits the write-settings screen or
     * answers a permission prompt, then used to resume and reset to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * Produces the same string on every call, the lowercased literal followed by "_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Copies AudioService broadcasts into the control bar; every action is ignored unless the
     * service's playlist is this screen's playlist, so a player working on another playlist cannot
     * change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();

            // Only handle broadcasts for the currently active playlist
            if (!isPlayingThisPlaylist())
                return;

            if ("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED".equals(intentAction))
            {
                // Get the state
                String stateString = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.STATE");
                intent.getIntExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names no PlaybackState constant,
                // so the sender has to put a constant's name there.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                // Update the playback controls state based on the stream state
                switch (state)
                {
                // Stopped: time and seek bar go to zero, play is shown, and a blinking time is
                // made visible again; the title is blanked unless it already reads no_track.
                case Stopped:
                    {
                        // Set track to none
                        resetPosition();

                        // Go to listening state
                        updatePlayControls(false);
                        stopBlinking();

                        // Clear buffering, if it was showing
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                    }
                    break;
                // Preparing: the title takes the service's now-playing text, pause is shown when
                // this playlist is the one loaded, and the time restarts at 0:00.
                case Preparing:
                    {
                        // Update the track title
                        if (audioService != null)
                        {
                            String nowPlayingText = audioService.getNowPlayingText();
                            setTrackTitle(nowPlayingText);
                        }

                        // Show the play/pause buttons for play controls
                        updatePlayControls(true);

                        // Stop blinking the time display
                        stopBlinking();

                        // Clear the current time
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                    }
                    break;
                // Playing: refreshPlaybackUi rewrites the time, and the title when needed, and
                // schedules the once-per-second position updater.
                case Playing:
                    {
                        refreshPlaybackUi();
                        updatePlayControls(true);
                        stopBlinking();
                    }
                    break;
                // Paused: updatePlayControls(false) shows play and hides pause.
                case Paused:
                    {
                        // Show the play/pause buttons for play controls
                        updatePlayControls(false);

                        // Blink the time display while paused
                        startBlinking();
                    }
                    break;
                default:
                    break;
                }

                // Refresh the visible list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws all rows, so each row can reflect the new state.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED".equals(intentAction))
            {
                // Both branches write the time label; the seek bar moves only once a SeekBar has
                // been looked up, which only resetPosition does.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeLabel = TimeFormatter.format(position);
                    setTimeText(timeLabel);
                }
                else
                {
                    int position = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
                    String timeLabel = TimeFormatter.format(position);
                    setTimeText(timeLabel);
                }
            }
            else if ("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
            {
                // Update the status text
                String nowPlayingText = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT");
                // A null or empty text shows the no_track string; a non-empty one is blanked while
                // the service is stopped and the label shows something other than no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                         statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText =  ""; // Clear buffering if it was still showing while stopped
                setTrackTitle(nowPlayingText);
            }
            else if ("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED".equals(intentAction))
            {
            }
            else if ("com.dorvavia.Disco.Radio.broadcast.ERROR".equals(intentAction))
            {
                // An error message replaces the title; an error broadcast without one leaves it as
                // it is.
                String errorMessage = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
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

    /**
     * Registered in onStart for the ringtone service's success and error actions; both branches
     * leave the screen unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();

            if ("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET".equals(intentAction))
            {
            }
            else if ("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR".equals(intentAction))
            {
            }
        }
    }

    /**
     * Receives results from Radio76629_PlaylistManager; the playlist itself is not in the intent
     * but is read from the manager's static current playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            // syncPlayer is judged against the old playlist before it is replaced: the service
            // follows the new one only if it has no playlist or is on the same playlist as this
            // screen.
            if ("com.dorvavia.Disco.Radio.Radio76629.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
            {
                // Keep the player in sync, if possible
                boolean syncPlayer = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Load the playlist
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Repeat is kept from the playlist being replaced (OFF when there is none), and
                // shuffle comes from getPlaylistMode.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // A null result leaves the old playlist, adapter and service untouched.
                Playlist loadedPlaylist = Radio76629_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // Order matters: attachPlaylist carries the playing index into the new
                    // playlist before setupAdapter scrolls and autoplays, and savePlaylist then
                    // hands this same object to the manager.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Attach the playlist to the running service
                    attachPlaylist(playlist);

                    // Setup the adapter to use the playlist
                    setupAdapter();

                    // Write the playlist back out
                    savePlaylist();

                    // Keep the player in sync, if possible
                    if (syncPlayer)
                    {
                        // Assign the new playlist object to the service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Refresh the playback UI
                    refreshPlaybackUi();

                    // If the player is paused, we'll need to be ticking on return
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        // refreshPlaybackUi does not start blinking, so this check does it;
                        // without it the time would stay solid while the player is paused.
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                            startBlinking();
                    }
                }
            }

            else if ("com.dorvavia.Disco.Radio.Radio76629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction))
            {
                // Not found, expand it
                expandPlaylist();
            }

            else if ("com.dorvavia.Disco.Radio.Radio76629.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction))
            {
                // Keep the player in sync, if possible
                boolean syncPlayer = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Load the playlist
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Same steps as the loaded branch except no save, because expandPlaylist's request
                // already carries SAVE_AFTER_EXPANDING, and no UI refresh; the spinner stops even
                // when no playlist came back.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio76629_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylist(playlist);

                    // Setup the adapter to use the playlist
                    setupAdapter();

                    // Update the playback state to use the new playlist
                    if (syncPlayer)
                    {
                        // Assign the new playlist object to the service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Stop showing progress
                stopRefreshSpinner();
            }

            else if ("com.dorvavia.Disco.Radio.Radio76629.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction))
            {
            }

            else if ("com.dorvavia.Disco.Radio.Radio76629.PlaylistManager.broadcast.ERROR".equals(intentAction))
            {
                // Get the status code
                String statusString = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS");
                // An ERROR broadcast without a status is ignored; an unknown status name makes
                // valueOf throw.
                if (statusString == null)
                    return;
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                // Only an expansion error needs handling here
                switch (status)
                {
                case ERROR_SAVING:
                    break;
                case ERROR_LOADING:
                    break;
                case ERROR_EXPANDING:
                    // Only a failed expansion has a visible effect: it collapses the refresh
                    // spinner that expandPlaylist started.
                    stopRefreshSpinner();
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Connects the list to the current playlist, then restores the saved scroll row, starts a
     * cache sync and handles any pending autoplay. Called whenever playlist changes; with no
     * recycler view it does nothing.
     */
    private void setupAdapter()
    {
        // Setup the recycler view, if needed
        if (recyclerView == null)
            return;

        // Setup a new adapter
        if (recyclerView.getAdapter() == null)
        {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this,
                                                            playlist, R.layout.audio_list_row_radio76629);
            // The first call creates the adapter; later calls only swap the playlist into the
            // existing adapter.
            recyclerView.setAdapter(adapter);
        }

        // Update the current adapter
        else
        {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scroll to the correct position, if possible
        SharedPreferences settings = getPreferences(0);
        if (settings != null)
        {
            // Row saved by savePlaybackState under listIndex, 0 when nothing was saved;
            // getPreferences(0) opens the same file as getPreferences(MODE_PRIVATE), since
            // MODE_PRIVATE is 0.
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        // A sync runs only once the cache service is bound; before that, cacheConnection starts
        // one when it connects.
        if (cacheService != null)
        {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        // Play a track automatically, if one has been specifed
        if (playlist != null && audioService != null)
        {
            // An intent-requested track plays only if the player is stopped, or paused on a
            // different playlist, and the request is dropped either way. Example: AutoPlayTrack 3
            // while paused on this same playlist leaves playback alone and resets autoPlayTrack to
            // -1.
            if (autoPlayTrack >= 0)
            {
                boolean syncedPlayer = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !syncedPlayer))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }

            // Autoplay the first track, if scheduled
            else
            {
                // Without a pending first-track autoplay there is nothing more to do.
                if (!autoPlayPending)
                    return;
                boolean syncedPlayer = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !syncedPlayer))
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shows pause and hides play only when isPlaying is true and the service is on this playlist;
     * any other case shows play. Buttons are looked up lazily, and a missing one is skipped.
     */
    private void updatePlayControls(boolean isPlaying)
    {
        // Check if the current track is playing
        boolean isCurrentTrackPlaying = false;
        if (isPlaying)
        {
            // Check if this playlist is in sync and playing
            if (isPlayingThisPlaylist())
                isCurrentTrackPlaying = true;
        }

        // Show play if the track is not playing
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (isCurrentTrackPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        // Show pause if the track is playing
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isCurrentTrackPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * statusText keeps the last text set, for the no_track comparisons in AudioServiceReceiver and
     * for saving in onSaveInstanceState.
     */
    private void setTrackTitle(String status)
    {
        statusText = status;

        // The view is looked up again after playTrack and onStop clear trackTitleView.
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(status);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Title and type reported to the base class for analytics.
        return getString(R.string.Radio76629_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Asks the shared static checker whether the parent screen can be reached.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Plays trackIndex of this playlist: the playlist's current index moves first, the item is
     * looked up through the adapter, and the service gets the playlist and a play intent. Nothing
     * is sent if the adapter has no item there or the service is not bound yet. recyclerView must
     * already be set, which onCreate does.
     */
    private void playTrack(int trackIndex)
    {
        // Update the playlist
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = adapter.getItem(trackIndex);

        // Play, if we correctly loaded the item
        if (item != null && audioService != null)
        {
            // Assign the new playlist object to the service
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Autoplay on load is switched off before the explicit play intent below is sent.
            audioService.setAutoPlayOnLoad(false);

            // Connect using the service's intent if possible
            Intent intent = new Intent(audioService.getPlayAction(),
                                      null, Radio76629.this, audioService.getClass());
            // The service gets the track index in the intent; the playlist object was set on it
            // just above.
            intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", trackIndex);

            // Start the service that will start playing the audio
            startService(intent);
            // Clearing the view makes the next refreshPlaybackUi rewrite the title, because it
            // sets the title only while trackTitleView is null.
            trackTitleView = null;

            // Bind to the service
            if (!serviceBound)
            {
                // Binding here makes onServiceConnected refresh the UI; when already bound, the
                // refresh is done directly below.
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                // Refresh the playback UI
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Routes control bar clicks by view id; null views are ignored.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int viewId = view.getId();

        // Start playing this playlist at its current index
        if (viewId == R.id.play)
        {
            // Play it, using the service if possible
            if (audioService != null)
            {
                // Play hands this playlist to the service and starts at its current index, or 0
                // without a playlist; with no bound service the click does nothing.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(),
                                          null, Radio76629.this, audioService.getClass());
                int playIndex = 0;
                if (playlist != null)
                    playIndex = playlist.getCurrentIndex();
                intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", playIndex);
                intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);

                // Start the service that will start playing the audio
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }

        // Pause this playlist
        else if (viewId == R.id.pause)
        {
            // Pause and stop go to the service whichever playlist it is on.
            if (audioService != null)
            {
                Context context = this;
                Intent intent = new Intent(audioService.getPauseAction(),
                                          null, context, audioService.getClass());
                startService(intent);
            }
        }

        // Stop this playlist
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                Context context = this;
                Intent intent = new Intent(audioService.getStopAction(),
                                           null, context, audioService.getClass());
                startService(intent);
            }
        }

        // One track back
        else if (viewId == R.id.prev)
        {
            // When the service is on this playlist it steps the track itself; otherwise only the
            // local index moves and rows are redrawn, so the next play starts from there.
            if (isPlayingThisPlaylist())
            {
                Context context = this;
                Intent intent = new Intent(audioService.getPreviousAction(),
                                           null, context, audioService.getClass());
                startService(intent);
            }

            // Update/restore the index and refresh the list
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        }

        // One track forward
        else if (viewId == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Context context = this;
                Intent intent = new Intent(audioService.getNextAction(),
                                           null, context, audioService.getClass());
                startService(intent);
            }

            // Update/restore the index and refresh the list
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        }

        // Toggle the shuffle mode
        else if (viewId == R.id.indicator_shuffle)
        {
            // Only SEQUENTIAL turns shuffle on; any other mode, a null one included, turns it off.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }

        // Switch repeat icon based on mode
        else if (viewId == R.id.indicator_repeat)
        {
            // Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
            // or mode counts as OFF, so the first tap then gives ONE_TRACK.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ?
                playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    /**
     * Applies repeat to the service and the local playlist, then stores it under REPEAT_MODE in
     * the player preferences. A null or empty message, as from the options menu, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // Update the repeat mode
        AudioService audioService = this.audioService;
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // Persist the setting for later
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null)
        {
            SharedPreferences.Editor prefs = settings.edit();
            if (prefs != null)
            {
                // commit writes synchronously and returns only after the value is stored.
                prefs.putString("REPEAT_MODE", repeatMode.name());
                prefs.commit();
            }
        }

        // Update the display
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Sets shuffle on both the local playlist and the service's playlist, which may be the same
     * object, and stores it under PLAYLIST_MODE, the key getPlaylistMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // Update the global playlist
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        // Update the playlist for the service
        Playlist servicePlaylist = null;
        AudioService audioService = this.audioService;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;

        // Persist the setting for later
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null)
        {
            SharedPreferences.Editor prefs = settings.edit();
            if (prefs != null)
            {
                prefs.putString("PLAYLIST_MODE", shuffleMode.name());
                prefs.commit();
            }
        }

        // Update the display
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Reuses one Toast, so repeated taps replace the shown message instead of queueing several;
     * empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // Reuse a single toast so messages replace each other
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Private named preferences file, separate from the activity's own getPreferences file that
     * holds the list position.
     */
    private SharedPreferences getPlayerPreferences()
    {
        Context context = this;
        return context.getSharedPreferences("com.dorvavia.Disco.Radio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Resolves shuffle from the saved PLAYLIST_MODE first, then the local playlist, then the
     * service, then SEQUENTIAL. Example: nothing saved, no playlist and no service gives
     * SEQUENTIAL. A saved name matching no constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Builds the screen and restores saved dialog and progress state, then obtains the playlist:
     * if the manager service is already busy it is left to report back, otherwise the playlist is
     * either requested from the manager or built here from resources. Services are bound later, in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Call the base class so we can restore the current station index
        super.onCreate(savedInstanceState);

        // Create the local broadcaster
        localBroadcaster = LocalBroadcastManager.getInstance(this);

        // Setup toolbar title
        setToolbarTitle(R.string.Radio76629_activity_title);

        // Add the music controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // With View.NO_ID as inflated id, the inflated controls keep the id from their own layout
        // instead of taking the stub's.
        if (stub != null)
        {
            // Inflate the view stub here
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Setup the play buttons
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Setup the list adapter
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Handle initialization
        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;

        // Look up the default station index
        if (stationIndex == -1)
            stationIndex = StationNames.getDefaultIndex(this);

        // Restore instance state from our last lifetime, if we have it
        if (savedInstanceState != null)
        {
            // Restore viewing track info
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            // Restore the last failed HTML page
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Restore the item we were identifying
            AudioItem itemGettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item counts as a lookup in progress.
            trackInfoItem = itemGettingTrackInfo;
            if (itemGettingTrackInfo != null)
                gettingTrackInfo = true;

            // Restore any track info we may have retrieved
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Read our progress settings
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the status through setTrackTitle puts it back on the label as well.
            if (statusText != null)
                setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Auto-play from an intent, if one was supplied
        Intent startIntent = getIntent();
        // Intent extras are read only on a fresh start, so recreation does not repeat the
        // autoplay.
        if (startIntent != null && savedInstanceState == null)
        {
            // Check if we have a track index to auto play
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Build or load the playlist, unless the playlist manager is already loading or
        // expanding it
        if (!Radio76629_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Decides from the track type and file arrays whether the playlist needs the manager
            // service to expand it.
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Radio76629_track_types,
                                                       R.array.Radio76629_track_files);

            // Load the saved playlist asynchronously
            if (playlistExpandable)
            {
                // Note that the playlist must be scanned
                refreshNeeded = true;

                // Start loading, with the tracks coming in through the playlist receiver
                long maxAge = 1000 * 60 * 60 * 24;// 1 day
                // When a track info dialog was showing or being fetched, the load asks with a
                // maximum age of 0 rather than one day.
                if (showingTrackInfo || gettingTrackInfo)
                    maxAge = 0;
                // Results arrive as LOADED or NOT_LOADED broadcasts, which PlaylistManagerReceiver
                // handles once onStart registers it.
                loadPlaylist(maxAge);
            }

            else
            {
                // Build the playlist synchronously from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same name, source, repeat and id settings as expandPlaylist, but the tracks are
                // read from the four arrays here and the playlist is ready at once. The id is this
                // class's name, which the cache-then-play intent passes as PLAYLIST_ID.
                expander.name = PlaylistHashName;
                expander = expander.fromResources(this,
                                              R.array.Radio76629_track_files,
                                              R.array.Radio76629_track_titles,
                                              R.array.Radio76629_track_descriptions,
                                              R.array.Radio76629_track_types);

                // Setup the adapter after we read the playlist
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                setupAdapter();
            }
        }
        else
        {
            // Check if the playlist is expandable
            if (savedInstanceState == null)
            {
                // On a fresh start the flags are recomputed; after recreation the saved ones are
                // kept. A running expansion shows the spinner, deferred until the menu exists if
                // needed.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                                                                            R.array.Radio76629_track_types,
                                                                            R.array.Radio76629_track_files);
            }

            // Check if we're loading the playlist
            if (Radio76629_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // Default to the music stream, not the phone, or this won't work
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load an ad
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Loads the content ad into the layout's ad container.
        AdManager.loadContentAd(this, adLayout);

        // Get the current rotation
        Context context = this;
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // getRotation gives one of the Surface rotation constants; displayRotation stays -1 if no
        // display is returned.
        if (display != null)
            displayRotation = display.getRotation();

        // Apply the current theme color to certain objects that are still themeable with a custom color
        applyThemeColor(-1);
    }

    /**
     * -1 resolves the color from the toolbar_theme attribute; any other value is used as given. A
     * resolved attribute sets themeColor to that theme's text color, while an unresolved one keeps
     * the previous themeColor. Opaque white is -1 as an int, so passing it also takes the resolve
     * path.
     */
    private void applyThemeColor(int customColorId)
    {
        // If a color was passed in, use it, otherwise identify the one to apply
        if (customColorId == -1)
        {
            int storedThemeId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (storedThemeId != 0)
            {
                customColorId = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, storedThemeId));
                themeColor = customColorId;
            }
        }
        else
            themeColor = customColorId;

        // Get the current color
        tintColor = themeColor;
        // tintColor starts as themeColor and is replaced by ThemeUtils.getAccentColor when a
        // toolbar theme resolves.
        int storedThemeId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (storedThemeId != 0)
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, storedThemeId), themeColor);

        // Set the player button icons to the correct color
        ImageView playView = (ImageView)findViewById(R.id.play);
        // Play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
        // replaces its color.
        if (playView != null)
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        // Set the player text label to the correct color
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(themeColor);
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(themeColor);
        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null)
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Creates the two managed dialogs; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
        case DialogWaitForTrackInfo:
            // Indeterminate spinner shown while a lookup runs; onPrepareDialog starts the lookup
            // each time it is shown.
            ProgressDialog waitProgress = new ProgressDialog(this);
            waitProgress.setMessage(getString(R.string.getting_track_info));
            waitProgress.setIndeterminate(true);
            waitProgress.setOnCancelListener(
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Bail if we don't have an active task to cancel
                        if (infoTask == null)
                            return;

                        // Cancel the track info request
                        infoTask.cancel(true);
                        // removeDialog drops the cached dialog, so the next lookup creates and
                        // prepares a fresh one.
                        infoTask = null;
                        trackInfoItem = null;
                        removeDialog(DialogWaitForTrackInfo);
                    }
                });
            return waitProgress;

        case DialogTrackInfo:
            // Inflate the custom view
            LayoutInflater inflater = LayoutInflater.from(this);
            // Inflated with no parent and kept in trackInfoView so onPrepareDialog can fill it on
            // every show.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, 
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear showingTrackInfo, so onSaveInstanceState
                            // stops saving the scroll and a recreated activity does not refill the
                            // dialog.
                            showingTrackInfo = false;
                        }
                    })
                .setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
            .create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs before every display of a managed dialog: for the info dialog it copies the trackInfo
     * fields into views, for the wait dialog it starts the lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Call the base class
        super.onPrepareDialog(id, dialog);

        // Update the Dialog before it is shown
        switch (id)
        {
        case DialogTrackInfo:
            // Filled only while showingTrackInfo is true, which a restored dialog gets back from
            // the saved state.
            if (showingTrackInfo && trackInfoView != null)
            {
                // Update the title field
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    String title;
                    // An empty title falls back to track_has_no_title, so the title row is never
                    // blank.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        title = trackInfoTitle;
                    else
                        title = getString(R.string.track_has_no_title);
                    titleTextView.setText(title);
                }

                // Update the artist name
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                // Heading, divider and text of a section are shown or hidden together; the album,
                // year, Shoutcast and description sections below follow the same rule.
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }

                // Update the album name
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }

                // Update the release year
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }

                // Update the Shoutcast metadata
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }

                // Update the description
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Scroll to (in async to allow our init code to run)
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // Only a shown description triggers the scroll, to the offset saved in
                        // onSaveInstanceState, or 0 for a new lookup.
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                }
                else
                {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }
            }
            break;
        // Picks one of three lookups for trackInfoItem: a live stream is queried with
        // StreamInfoTask, an asset is read through an AssetFileDescriptor by MetadataLoader, and
        // any other item goes to FileInfoTask with its uri.
        case DialogWaitForTrackInfo:
            // Start getting the track info
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null)
            {
                if (audioItem.type.isLiveStream())
                {
                    // Only query the stream if it isn't the page that failed last time
                    String currentUri = audioItem.uri;
                    // A null uri, or the uri recorded in lastBadHtml, gets StreamInfo.empty()
                    // without a request.
                    if (!hasNewHtml(currentUri))
                        showTrackInfo(audioItem, StreamInfo.empty());
                    else
                    {
                        // Set again so onSaveInstanceState still sees the lookup as in progress.
                        trackInfoItem = audioItem;
                        StreamInfoTask.ResultListener getter = new StreamInfoTask.ResultListener()
                        {
                            @Override
                            public void onResult(StreamInfo info)
                            {
                                // showTrackInfo posts its UI work to the handler, so this listener
                                // does not touch views itself.
                                showTrackInfo(audioItem, info);
                            }

                            @Override
                            public void onError(String html, int errorCode)
                            {
                                // Only codes -3 and -1 record the failing page
                                if (errorCode == StreamInfoTask.ERROR_NO_SERVER || errorCode == StreamInfoTask.ERROR_NOT_STATS_PAGE)
                                    lastBadHtml = html;
                            }
                        };
                        // Stored in infoTask so cancelling the wait dialog can stop it; the uri is
                        // the only argument.
                        StreamInfoTask streamInfo = new StreamInfoTask(getter);
                        infoTask = streamInfo;
                        streamInfo.execute(new String[] {audioItem.uri});
                    }
                }

                // Read the metadata from the file
                else
                {
                    trackInfoItem = audioItem;
                    TrackInfoCallback getter = new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo info)
                        {
                            // The file and asset lookups finish here: the wait dialog is removed
                            // first, the dialog fields are filled, then the info dialog is shown.
                            removeDialog(DialogWaitForTrackInfo);
                            infoTask = null;
                            trackInfoItem = null;
                            // Title and description come from the item; without track info,
                            // artist, album and year are blanked.
                            trackInfoTitle = audioItem.title;
                            trackInfoArtist = (info != null) ? info.artist : "";
                            trackInfoAlbum = (info != null) ? info.album : "";
                            trackInfoYear = (info != null) ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DialogTrackInfo);
                        }
                    };
                    if (audioItem.isAsset())
                    {
                        MetadataLoader metadataLoader = new MetadataLoader(getter);
                        infoTask = metadataLoader;
                        try
                        {
                            String fromUri = audioItem.uri;
                            String folderName = (playlist != null) ? playlist.folder : null;
                            // Assets are opened relative to the playlist folder when one is set.
                            // Example: folder music and uri a.mp3 give music/a.mp3; a null or
                            // empty folder gives a.mp3.
                            String audioPath = folderName != null && !"".equals(folderName) ?
                                folderName + "/" + fromUri : fromUri;
                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor, which lands in the catch below.
                            metadataLoader.execute(new AssetFileDescriptor[] {getAssets().openFd(audioPath)});
                        }
                        catch (IOException ex)
                        {
                            // The dialog removal is posted because this runs inside
                            // onPrepareDialog, before the dialog has finished showing.
                            ex.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;

                            // Close the dialog
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DialogWaitForTrackInfo);
                                    }
                                });
                        }
                    }
                    else
                    {
                        FileInfoTask fileInfo = new FileInfoTask(getter);
                        infoTask = fileInfo;
                        fileInfo.execute(new String[] {audioItem.uri});
                    }
                }
            }

            // Nothing to get, close the dialog
            else
            {
                // With no item to look up, the wait dialog is removed right after it shows.
                if (handler != null)
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DialogWaitForTrackInfo);
                        }
                    });
            }
            break;
        }
    }

    /**
     * True only for a non-null uri unequal to lastBadHtml.
     */
    private boolean hasNewHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Clears the lookup state at once, then posts to the main-thread handler the swap from wait
     * dialog to info dialog.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo)
    {
        infoTask = null;
        trackInfoItem = null;

        // Update the dialog on the main thread
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DialogWaitForTrackInfo);
                    setTrackInfo(audioItem, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DialogTrackInfo);
                    hasNewHtml(audioItem.uri);
                }
            });
    }

    /**
     * Anything other than null or the object StreamInfo.empty() returns counts as real stream info.
     */
    private void setTrackInfo(AudioItem audioItem, StreamInfo streamInfo)
    {
        String description;
        if (streamInfo != null && streamInfo != StreamInfo.empty())
        {
            // With real stream info, the title gets the song as its own paragraph and the
            // Shoutcast section gets five lines: online or offline by whether status is non-zero,
            // current and unique listeners, peak, maximum, and bitrate. Example: title Station and
            // song Tune give Station, a blank line, then Tune.
            String separator = System.getProperty("line.separator");

            // Add the stream title to the track name, if there is one
            if (streamInfo.getSongTitle().length() > 0)
                trackInfoTitle = audioItem.title + separator + separator + streamInfo.getSongTitle();
            else
                trackInfoTitle = audioItem.title;

            // Build the shoutcast metadata
            description = new StringBuilder()
                .append(getString(streamInfo.status != 0 ?
                                  R.string.metadata_status_online :
                                  R.string.metadata_status_offline)).append(separator)
                .append(getString(R.string.metadata_current_listeners,
                                  Integer.valueOf(streamInfo.currentListeners),
                                  Integer.valueOf(streamInfo.uniqueListeners))).append(separator)
                .append(getString(R.string.metadata_peak_listeners,
                                  Integer.valueOf(streamInfo.peakListeners))).append(separator)
                .append(getString(R.string.metadata_max_listeners,
                                  Integer.valueOf(streamInfo.maxListeners))).append(separator)
                .append(getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate)))
                .toString();
        }
        else
        {
            // Without stream info only the item title is shown, and the empty description hides
            // the Shoutcast section.
            trackInfoTitle = audioItem.title;
            description = "";
        }

        // Update the fields
        trackInfoShoutcast = description;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Builds the menu from radio_list_options_menu, then keeps or removes share and refresh
        // according to shareVisible and refreshNeeded.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Show or remove the share action
        if (shareVisible)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        if (refreshNeeded)
        {
            // Keeping the refresh item lets startRefreshSpinner expand its action view; a spinner
            // requested earlier starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                startRefreshSpinner();
        }
        else
        {
            // Without refresh the item reference is dropped, so spinner calls only record
            // progressPending.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Call the base class
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * A device counts as having telephony unless a TelephonyManager exists and reports
     * PHONE_TYPE_NONE; a missing manager counts as telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
               telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Handles menu actions; anything marked unhandled is offered to the base class, which makes
     * the method return true only when the base class handles it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Process actions
        boolean wasHandled = true;
        int itemId = item.getItemId();
        switch (itemId)
        {
        // Go to the current track
        case R.id.goto_current_track:
            // Always answers with the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        // Refresh this playlist
        case R.id.refresh:
            {
                // The list position is saved before the manager service rebuilds the playlist.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

        // Repeat modes
        case R.id.repeat_mode_all:
            // Repeat choices need a playlist; without one they fall through to the base class.
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else
                wasHandled = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            else
                wasHandled = false;
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else
                wasHandled = false;
            break;

        // Share the current track
        case R.id.share:
            {
                String shareSubject = "";
                // The share text uses the service's current track whatever playlist it is on: the
                // now-playing text formatted into listening_to, then a space and the item uri when
                // it is shareable. Example: text T and shareable uri U give the formatted T, a
                // space, then U.
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        shareSubject = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri())
                    {
                        if (shareSubject.length() > 0)
                            shareSubject = shareSubject + " ";
                        shareSubject = shareSubject + audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Use the current track of this playlist
                    shareSubject = buildTrackLabel(playlist.getCurrentItem());
                }

                // If we don't have a track name, just use the station name
                String shareTitle = shareSubject.length() == 0 ?
                    getString(R.string.listening_to, StationNames.getName(this, stationIndex)) : shareSubject;

                // Build the intent to send the text
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                // When no subject was built, the station name formatted into listening_to is
                // shared instead.
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
                startActivity(sendIntent);
            }
            break;

        // Shuffle modes
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            wasHandled = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            wasHandled = false;
            break;

        // Stop playback
        case R.id.stop:
            // Stop is sent to the service whichever playlist it is on.
            if (audioService != null)
            {
                Context context = this;
                Intent intent = new Intent(audioService.getStopAction(),
                                          null, context, audioService.getClass());
                startService(intent);
            }
            break;

        default:
            wasHandled = false;
        }

        // Let the base class try again if we couldn't handle the option
        if (!wasHandled)
        {
            if (super.onOptionsItemSelected(item))
                return true;
        }

        // Indicate whether or not we handled the option
        return wasHandled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the dialog, lookup and progress state that onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Let the base class save its state
        super.onSaveInstanceState(outState);

        // Save the item we're getting info for, if any
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);

        // Save the flags to state
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the scroll position of the track info
        if (showingTrackInfo && trackInfoView != null)
        {
            // The scroll offset is stored only while the info dialog shows; otherwise onCreate
            // reads the default 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save any track info we may have retrieved
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save the progress-related flags
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player and cache services unless already bound or requested, registers the three
     * local receivers once, and syncs the controls. audioService may still hold the reference from
     * before onStop here; onServiceConnected refreshes again once the new binding arrives.
     */
    @Override
    protected void onStart()
    {
        // Call the base handler
        super.onStart();

        // Bind to the audio service
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Context context = this;
            // BIND_AUTO_CREATE creates the service if it is not running; the intent carries the
            // START action and the same PLAYER_TYPE value used elsewhere.
            Intent serviceIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.START",
                                              null, context, AudioService.class);
            serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache binding has no requested flag, so it is attempted on each start until
        // cacheConnection reports it bound.
        if (!cacheServiceBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Create the events we're interested in
        if (audioServiceReceiver == null)
        {
            IntentFilter audioEventFilter = new IntentFilter("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED");
            audioEventFilter.addAction("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioEventFilter.addAction("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED");
            audioEventFilter.addAction("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED");
            audioEventFilter.addAction("com.dorvavia.Disco.Radio.broadcast.ERROR");
            // Each filter also lists CATEGORY_DEFAULT; an intent with no categories still matches
            // it.
            audioEventFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Setup the receiver to handle it
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcaster.registerReceiver(audioServiceReceiver, audioEventFilter);
        }

        // Create the events we're interested in
        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneEventFilter = new IntentFilter("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET");
            ringtoneEventFilter.addAction("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR");
            ringtoneEventFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Setup the receiver to handle it
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcaster.registerReceiver(ringtoneReceiver, ringtoneEventFilter);
        }

        // Create the events we're interested in
        if (playlistReceiver == null)
        {
            IntentFilter playlistEventFilter = new IntentFilter("com.dorvavia.Disco.Radio.Radio76629.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistEventFilter.addAction("com.dorvavia.Disco.Radio.Radio76629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistEventFilter.addAction("com.dorvavia.Disco.Radio.Radio76629.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistEventFilter.addAction("com.dorvavia.Disco.Radio.Radio76629.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistEventFilter.addAction("com.dorvavia.Disco.Radio.Radio76629.PlaylistManager.broadcast.ERROR");
            playlistEventFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Setup the receiver to handle it
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcaster.registerReceiver(playlistReceiver, playlistEventFilter);
        }

        // Ensure that the state is synced with any currently playing audio
        refreshPlaybackUi();
    }

    /**
     * Only an expandable playlist resumes the manager: status EXPANDED repeats the expansion,
     * SAVED loads with an age limit of 86,400,000 ms, which is 24 hours, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();

            // Pick up where the playlist manager left off
            PlaylistStatus status = Radio76629_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Restore the base class state first
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        // Call the base class
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining this instance; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the list row and player state on every pause, so setupAdapter can scroll back to it.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // Save the current position in the list
        savePlaybackState();

        // Clear the flag that tells us if we're recreating or not
        retainingInstance = false;
    }

    /**
     * Tears down in order: save the playlist, cancel the sync, unbind both services, unregister
     * the receivers, forget views, and collapse the spinner. Nulling the receivers lets onStart
     * register fresh ones.
     */
    @Override
    protected void onStop()
    {
        // Save the playlist in case we're about to be recreated
        super.onStop();
        if (playlistExpandable)
        {
            // Saved only if the manager is not already saving or expanding it.
            if (!Radio76629_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        // Cancel the cache sync task
        if (cacheSyncTask != null)
        {
            // Interruption plus the loop's isCancelled check end the sync early.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service
        if (serviceBound)
        {
            // Both flags reset, so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Unregister the audio events
        if (audioServiceReceiver != null)
        {
            localBroadcaster.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcaster.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcaster.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear UI references we won't be able to restore easily
        trackTitleView = null;
        // trackTitleView is cleared so refreshPlaybackUi rewrites the title after a restart; the
        // seek bar is found again by resetPosition.
        seekBar = null;

        // Clear the spinners
        stopRefreshSpinner();
    }

    /**
     * Cancels any running lookup, drops the pending item and service reference, and stops the
     * blink timer before the base class destroys the activity.
     */
    @Override
    protected void onDestroy()
    {
        // Cancel any long-running jobs
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        // Clear out the data we don't want to leak
        trackInfoItem = null;

        // Clear out references
        audioService = null;

        if (progressTicker != null)
            progressTicker.stop();

        // Call the base class
        super.onDestroy();
    }

    /**
     * Code 50 is the write-settings screen opened by showWriteSettingsDialog: if permission is now
     * granted and a request is pending it resumes with saveWithPermission, otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1)
                    saveWithPermission(permissionRequestCode, permissionTrackIndex);
            }
            else
            {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode,
                intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void setContentView()
    {
        // Set the content view for this activity
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Call the base handler
        super.onDelayedAdLoad();

        // Show the ad layout
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * An opaque white swatch, 0xffffffff, leaves the controls' background as it is; the theme
     * color is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor)
    {
        // Update the music controls drawer with the new color
        if (swatchColor != 0xffffffff)
        {
            this.swatchColor = swatchColor;
            LinearLayout musicControlsView = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsView != null)
                musicControlsView.setBackgroundColor(this.swatchColor);
        }

        // Update the theme colors
        applyThemeColor(themeColor);
    }

    /**
     * Connection for AudioService: on connect it takes the service from the binder, syncs the
     * controls, reconciles playlists and runs any pending autoplay.
     */
    private ServiceConnection playerConnection =
        new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service)
            {
                // We've bound to AudioService, cast the IBinder and get the AudioService instance
                ServiceBinder binder = (ServiceBinder)service;
                // The instance comes from the binder's serviceRef; the code after it checks
                // audioService for null.
                audioService = (AudioService)binder.serviceRef.get();
                serviceBound = true;

                // Refresh the playback UI
                refreshPlaybackUi();

                // Blink the time display if the player is paused
                if (audioService != null && isPlayingThisPlaylist())
                {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }

                if (playlist != null && audioService != null)
                {
                    // Reuse the existing playlist, if it's the same one we were using
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // If the service already holds a non-empty playlist, this screen adopts the
                    // service's object only when both are the same playlist, and a different one
                    // is left playing. An empty or absent service playlist is replaced by this
                    // screen's.
                    if (servicePlaylist != null && servicePlaylist.size() != 0)
                    {
                        if (playlist.isSamePlaylist(servicePlaylist))
                        {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlayOnLoad(false);
                            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    else
                    {
                        // Assign the new playlist object to the service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlayOnLoad(false);
                    }

                    // Autoplay the requested track, if scheduled
                    if (autoPlayTrack >= 0)
                    {
                        // An intent-requested track plays here without the stopped-or-paused check
                        // that setupAdapter makes, and both autoplay requests are cleared.
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                        return;
                    }

                    if (autoPlayPending)
                    {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className)
            {
                // Only the bound flag drops; audioService keeps its last reference.
                serviceBound = false;
            }
        };

    private ServiceConnection cacheConnection =
        new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service)
            {
                // We've bound to AudioCacheService, cast the IBinder and get the AudioCacheService instance
                ServiceBinder binder = (ServiceBinder)service;
                cacheService = (AudioCacheService)binder.serviceRef.get();
                cacheServiceBound = true;

                // Setup the cache service for our file set
                cacheService.setCurrentFile(AUDIO_CACHE_LOG_FILE);
                // The two file names are set on the cache service before the first sync runs;
                // cacheService is used here without a null check.
                cacheService.prefetch(AUDIO_LOG_FILE);
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.execute();
            }

            @Override
            public void onServiceDisconnected(ComponentName className)
            {
                // Disconnect clears the bound flag and pendingLoaderRef but keeps the cacheService
                // reference.
                cacheServiceBound = false;
                pendingLoaderRef = null;
            }
        };

    /**
     * Syncs title, time and play controls with the service, only when the service is on this
     * playlist. The title is rewritten only while trackTitleView is null, a position of -1 shows
     * 0:00, and while playing positionUpdater is scheduled 1000 ms later on the time view.
     */
    private void refreshPlaybackUi()
    {
        // Ensure that the state is synced with any currently playing audio
        if (audioService != null && isPlayingThisPlaylist())
        {
            // Set the status text
            boolean isReady = (audioService.hasTrack());
            if (isReady)
            {
                if (trackTitleView == null)
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    setTrackTitle(nowPlaying);
                }

                // Set the time label
                int startTimeMillis = audioService.getCurrentPosition();
                String timeString = startTimeMillis != -1 ? TimeFormatter.format(startTimeMillis) : "0:00";
                setTimeText(timeString);
                if (audioService.isPlaying())
                    if (timeCurrentView != null)
                        timeCurrentView.postDelayed(positionUpdater, 1000);
            }

            else
            {
                // Clear the time label
                setTimeText("0:00");
            }

            // Set the play controls
            boolean isPlaying = audioService.isPlaying();
            updatePlayControls(isPlaying);
        }
    }

    /**
     * Builds a row menu: an invalid position leaves it empty, track info is added when the item
     * exists, ringtone also needs telephony, and notification, alarm and share follow their
     * allowed flags. Each entry's group names the action and its item id holds pos.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos)
    {
        if (playlist == null || !playlist.isValidIndex(pos))
            return;

        // Get the audio item for the context menu
        AudioItem item = playlist.getItem(pos);
        if (item != null)
        {
            // Identify the selected file
            menu.setHeaderTitle(item.title);
            menu.add(ContextMenuTrackInfo, pos, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Add actions for ringtones, notifications and alarms only if allowed
        if (ringtoneAllowed)
        {
            // Only offer ringtones on devices with telephony
            if (hasTelephony())
                menu.add(ContextMenuRingtone, pos, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed)
            menu.add(ContextMenuNotificationSound, pos, 0, R.string.audio_context_menu_notification_sound);
        if (alarmAllowed)
            menu.add(ContextMenuAlarmSound, pos, 0, R.string.audio_context_menu_alarm_sound);

        // Show a share action
        if (shareAllowed)
            menu.add(ContextMenuShare, pos, 0, R.string.audio_context_menu_share);
    }

    /**
     * From API level M on, writing system settings needs the grant that Settings.System.canWrite
     * reports; earlier levels always allow it.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
            Settings.System.canWrite(this) : true;
    }

    /**
     * Remembers the request and asks for confirmation; OK opens this app's
     * ACTION_MANAGE_WRITE_SETTINGS page with request code 50, whose result onActivityResult
     * handles, while Cancel or dismissing the dialog clears the pending request.
     */
    private void showWriteSettingsDialog(int requestCode, int trackIndex)
    {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        // Build the dialog with OK and Cancel actions
        DialogInterface.OnClickListener listener =
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    switch (id)
                    {
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            // Move to the settings page
                            Intent intent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.dorvavia.Disco.Radio"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Cancel any pending request
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                    default:
                        // Cancel any pending request
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                    }
                }
            };

        // Cancel the pending request if the dialog is canceled directly
        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Cancel any pending request
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
            };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Maps the three RingtoneManager types to label strings; any other type throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType)
    {
        int messageResId = 0;
        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            messageResId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            messageResId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            messageResId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(messageResId);
    }

    /**
     * Builds share text: title, then any details in parentheses, then the uri if shareable, all
     * formatted into listening_to. Example: title Song, artist Artist and year Year give Song
     * (Artist, Year); with no artist, album Album gives Song (Album). A missing title uses the uri
     * alone, or an empty string.
     */
    private String buildTrackLabel(AudioItem audioItem)
    {
        // Build track label for the share text
        String trackItem = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                // Check for details if available
                String artistName = audioItem.artist;
                String albumName = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasAlbum = albumName != null && albumName.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Show available details in parentheses
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";

                    // Artist or album?
                    if (hasArtist)
                    {
                        details += artistName;
                        if (hasAlbum)
                            details += ", " + albumName;
                        if (hasYear)
                            details += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        details += albumName;
                        if (hasYear)
                            details += ", " + year;
                    }
                    else if (hasYear)
                        details += year;

                    // Close the detail parentheses
                    title = details + ")";
                }

                // Add the source file name if we have one
                if (audioItem.hasShareableUri())
                    trackItem = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                else
                    trackItem = title;
            }
            else
            {
                // Unknown track title, just use the file name
                String fileSource = audioItem.uri;
                if (fileSource != null && fileSource.length() > 0)
                    trackItem = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, trackItem);
    }

    /**
     * A -1 item id means no row was chosen and goes to the base class; otherwise the group picks
     * the action and the item id is the track index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Don't handle the select if nothing is selected
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        // Handle the selection
        switch (item.getGroupId())
        {
        // Set ringtone
        case ContextMenuRingtone:
            // Sound changes first need the write-settings grant; with it they go straight to
            // saveWithPermission, otherwise through the confirmation dialog and settings screen.
            if (ringtoneAllowed)
            {
                if (canWriteSettings())
                    saveWithPermission(PermissionRequestSetRingtone, index);
                else
                    showWriteSettingsDialog(PermissionRequestSetRingtone, index);
            }
            break;

        // Set notification sound
        case ContextMenuNotificationSound:
            if (notificationAllowed)
            {
                if (canWriteSettings())
                    saveWithPermission(PermissionRequestSetNotification, index);
                else
                    showWriteSettingsDialog(PermissionRequestSetNotification, index);
            }
            break;

        // Set alarm sound
        case ContextMenuAlarmSound:
            if (alarmAllowed)
            {
                if (canWriteSettings())
                    saveWithPermission(PermissionRequestSetAlarm, index);
                else
                    showWriteSettingsDialog(PermissionRequestSetAlarm, index);
            }
            break;

        // Share the selected track
        case ContextMenuShare:
            // Shares the chosen row's label, falling back to the station name; a missing playlist
            // or item gives an error toast instead.
            if (shareAllowed)
            {
                Intent sendIntent = null;
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        // Build the share subject from the track name and file name
                        String shareSubject = buildTrackLabel(audioItem);

                        // If we don't have a track name, just use the station name
                        String shareTitle = shareSubject.length() == 0 ?
                            getString(R.string.listening_to, StationNames.getName(this, stationIndex)) : shareSubject;

                        // Build the intent to send the text
                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
                    }
                    else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                // Show the share dialog
                if (sendIntent != null)
                    startActivity(sendIntent);
            }
            break;

        // Cache the track and play it when done
        case ContextMenuPlay:
            // Caches a downloadable, non-live track and plays it when caching completes. The play
            // intent names the track, playlist id, manager prefix and title, and carries a pending
            // load intent so the playlist can be reloaded from the manager.
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                {
                    // Come up with a unique ID for this request
                    int requestId = IdGenerator.next();
                    Playlist trackPlaylist = playlist;
                    String title = audioItem.title;

                    // Start playing the track on completion
                    Intent playIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
                    if (trackPlaylist != null)
                        playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_ID", trackPlaylist.id);
                    playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio76629_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty())
                        playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TITLE", title);

                    // Load the playlist from the playlist manager upon completion
                    Intent loadPlaylistIntent =
                        Radio76629_PlaylistManager.createLoadIntent(this, PlaylistFileName);
                    // Each PendingIntent gets its own IdGenerator request code, so two requests
                    // with equal intents do not resolve to the same PendingIntent.
                    playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                    // Start playing the stream when the file is cached
                    PendingIntent commandIntent =
                        PendingIntent.getService(this, requestId, playIntent, 0);

                    // Cache, playing on completion
                    if (commandIntent != null)
                    {
                        // Go right away if the cache service is already connected
                        if (cacheService != null)
                            cacheService.download(audioItem.uri, false, true, commandIntent);

                        // Otherwise let the cache service start up and handle it
                        else
                        {
                            // When the cache service is not bound, the download is started through
                            // an intent carrying AUTOPLAY and the pending play intent instead of
                            // the direct call.
                            Intent downloadIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD",
                                                               null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT", commandIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }

                    // Service unavailable, show a toast
                    else
                        Toast.makeText(
                            this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
            }
            break;

        // Cache the track
        case ContextMenuCache:
            // Caching without playback: queued directly when bound, otherwise started with
            // AUTOPLAY false.
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                {
                    if (cacheService != null)
                        cacheService.enqueueDownload(audioItem.uri);
                    else
                    {
                        Intent downloadIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD",
                                                           null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
            }
            break;

        case ContextMenuStopCaching:
            // Stopping a download needs the bound cache service; without it the selection does
            // nothing.
            if (playlist != null && cacheService != null)
            {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null)
                    cacheService.cancelDownload(audioItem.uri);
            }
            break;

        // Resume and replay both restart the row through playTrack.
        case ContextMenuResume: // Use fall-through
        case ContextMenuReplay:
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
            break;

        // Pause the active track
        case ContextMenuPause:
            // Pause and stop act only when the service is on this playlist and the row is its
            // current track.
            if (audioService != null && playlist != null)
            {
                boolean syncedPlayer = playlist.isSamePlaylist(audioService.getPlaylist());
                if (syncedPlayer && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlayOnLoad(false);
                    Context context = this;
                    Intent intent = new Intent(audioService.getPauseAction(),
                                              null, context, audioService.getClass());
                    startService(intent);
                }
            }
            break;

        // Stop the active track
        case ContextMenuStop:
            if (audioService != null && playlist != null)
            {
                boolean syncedPlayer = playlist.isSamePlaylist(audioService.getPlaylist());
                if (syncedPlayer && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlayOnLoad(false);
                    Context context = this;
                    Intent intent = new Intent(audioService.getStopAction(),
                                              null, context, audioService.getClass());
                    startService(intent);
                }
            }
            break;

        case ContextMenuInvalidateCache:
            if (audioService != null && playlist != null)
            {
                // This local hides the refreshNeeded field; it only decides whether the rows are
                // redrawn.
                boolean refreshNeeded = false;
                boolean syncedPlayer = playlist.isSamePlaylist(audioService.getPlaylist());
                // For the current track of a synced player, replay is called before the cache
                // progress is reset to 0; any other row only gets the reset, which needs the cache
                // service.
                if (syncedPlayer && playlist.isCurrentIndex(index))
                {
                    // Stop the player before clearing its cached file
                    audioService.playerType = 3;
                    audioService.setAutoPlayOnLoad(false);
                    audioService.replay();
                    if (cacheService != null)
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                    refreshNeeded = true;
                }
                else if (cacheService != null)
                {
                    cacheService.setItemProgress(playlist.getUri(index), 0);
                    refreshNeeded = true;
                }
                if (refreshNeeded)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;

        case ContextMenuDeleteFile:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null)
                {
                    // Deletion uses the bound cache service, or a DELETE intent when it is not
                    // bound.
                    if (cacheService != null)
                        cacheService.deleteItem(audioItem.uri);
                    else
                    {
                        Intent intent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DELETE",
                                                   null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
            }
            break;

        case ContextMenuTrackInfo:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null)
                {
                    audioItem.type.isLiveStream();
                    trackInfoItem = audioItem;
                    // Showing the wait dialog triggers onPrepareDialog, which starts the lookup
                    // for trackInfoItem.
                    showDialog(DialogWaitForTrackInfo);
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }
        // Any recognised group counts as handled, even when its allowed flag or a missing playlist
        // kept it from acting.
        return true;
    }

    /**
     * One listener serves OK and Cancel, telling them apart by the button argument.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // Build the dialog with OK and Cancel actions
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Records the pending request, then: without storage permission, either shows a rationale
     * dialog whose OK requests it or requests it directly, with the answer arriving in
     * onRequestPermissionsResult; with permission, starts setting the sound for the mapped type
     * and clears the pending request.
     */
    private void saveWithPermission(int requestCode, int trackIndex)
    {
        // Check for required write permission
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Build the dialog with OK and Cancel actions
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Requests with the stored code, so onRequestPermissionsResult can
                                // map it back to a ringtone type.
                                ActivityCompat
                                        .requestPermissions(
                                                Radio76629.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel any pending request
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                return;
                            default:
                                // Cancel any pending request
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                return;
                        }
                    }
                };

                // Cancel the pending request if the dialog is canceled directly
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel any pending request
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        } else {
            // Determine which type to set
            switch (requestCode) {
                // Codes 1, 2 and 3 map to ringtone, notification and alarm; an unknown code sets
                // nothing but still clears the pending request.
                case PermissionRequestSetRingtone: {
                    int ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    startSetRingtone(trackIndex, ringtoneType);
                    break;
                }
                case PermissionRequestSetNotification: {
                    int ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    startSetRingtone(trackIndex, ringtoneType);
                    break;
                }
                case PermissionRequestSetAlarm: {
                    int ringtoneType = RingtoneManager.TYPE_ALARM;
                    startSetRingtone(trackIndex, ringtoneType);
                    break;
                }
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * For codes 1 to 3 a grant starts setting the sound for the remembered track; other codes go
     * to the base class. The pending request is cleared in every case, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults)
    {
        switch (requestCode) {
            case PermissionRequestSetRingtone: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    startSetRingtone(permissionTrackIndex, ringtoneType);
                }
                break;
            }
            case PermissionRequestSetNotification: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    startSetRingtone(permissionTrackIndex, ringtoneType);
                }
                break;
            }
            case PermissionRequestSetAlarm: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int ringtoneType = RingtoneManager.TYPE_ALARM;
                    startSetRingtone(permissionTrackIndex, ringtoneType);
                }
            }
            break;
            default: {
                // Call the base class's implementation
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }

        // Cancel any pending request
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, item not a
     * live stream, and telephony for the ringtone type only. Passing all of them starts
     * SetRingtoneService with the item, folder and type; its result comes back to
     * SetRingtoneReceiver.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType)
    {
        Context context = this;
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String message =
                    getString(R.string.unable_to_set_no_external_storage,
                              getTypeLabel(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        // Get the audio item for the context menu
        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(trackIndex))
                audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    String message =
                            getString(R.string.unable_to_set_live_stream,
                                      getTypeLabel(ringtoneType));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                // Ringtones need a device with telephony
                if (!hasTelephony()) {
                    // Without telephony only the ringtone type is refused; notifications and
                    // alarms still go through.
                    if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        int messageResId = R.string.unable_to_set_ringtone_on_wifi;
                        Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                // Start setting the ringtone
                Intent intent = new Intent(context, SetRingtoneService.class);
                intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
            else {
                // No item matched, issue an alert
                int messageResId = R.string.error_could_not_get_selected_item;
                Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // No playlist found, issue an alert
            int messageResId = R.string.error_no_playlist;
            Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Blink timer for a paused player: each tick applies timeVisible, then flips it. Example:
     * starting from false, ticks give invisible, visible, invisible. It is created with the
     * activity, so startBlinking never finds it null.
     */
    private BlinkTimer progressTicker = new BlinkTimer(
        new Runnable() {
            @Override
            public void run() {
                if (timeCurrentView != null) {
                    int visibility = View.INVISIBLE;
                    if (timeVisible)
                        visibility = View.VISIBLE;
                    timeCurrentView.setVisibility(visibility);
                    timeVisible = !timeVisible;
                }
            }
        });

    /**
     * Updates seek bar and time once, then reposts itself every 1000 ms while the service reports
     * playing; the chain ends on the first tick after playback stops. A position of -1 shows 0:00.
     */
    private Runnable positionUpdater =
        new Runnable()
        {
            @Override
            public void run()
            {
                // Update the position representation
                if (audioService != null)
                {
                    // Update the seek bar and the time field
                    if (seekBar != null)
                    {
                        int position = audioService.getCurrentPosition();
                        if (position != -1)
                        {
                            seekBar.setProgress(position);
                            String timeString = TimeFormatter.format(position);
                            setTimeText(timeString);
                        }
                        else
                        {
                            seekBar.setProgress(position);
                            String timeString = "0:00";
                            setTimeText(timeString);
                        }

                        // Check if we need to update again
                        if (audioService.isPlaying())
                            seekBar.postDelayed(this, 1000);
                    }

                    // Just update the time field
                    else
                    {
                        int position = audioService.getCurrentPosition();
                        if (position != -1)
                        {
                            String timeString = TimeFormatter.format(position);
                            setTimeText(timeString);
                        }
                        else
                        {
                            String timeString = "0:00";
                            setTimeText(timeString);
                        }

                        // Check if we need to update again
                        if (audioService.isPlaying())
                            timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        };

    private void startBlinking()
    {
        if (progressTicker != null)
            progressTicker.start();
    }

    /**
     * Does nothing until setTimeText has looked up timeCurrentView; after stopping the timer it
     * forces the label visible, since a tick may have left it hidden.
     */
    private void stopBlinking()
    {
        if (progressTicker != null && timeCurrentView != null)
        {
            progressTicker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The only place the seek bar is looked up; it and the time go back to zero.
     */
    private void resetPosition()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * Looks up the time view on first use; later calls reuse it.
     */
    private void setTimeText(String timeString)
    {
        // Make sure we have the text view
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(timeString);
    }

    /**
     * Copies both fields to locals so the null check and the comparison use the same objects;
     * false when either is missing.
     */
    private boolean isPlayingThisPlaylist()
    {
        // Check if we're playing this playlist
        boolean playingThisPlaylist = false;
        AudioService audioService = this.audioService;
        Playlist playlist = this.playlist;
        if (audioService != null && playlist != null)
        {
            playingThisPlaylist =
                playlist.isSamePlaylist(audioService.getPlaylist());
        }

        // Indicate whether we're playing this playlist
        return playingThisPlaylist;
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * cache service's path for it; CacheSyncTask calls it from its background thread.
     */
    private boolean hasCachedFile(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0 &&
               new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records
     * progressPending so onCreateOptionsMenu starts it. Example: an expansion started in onCreate,
     * before the menu is built, sets progressPending to true.
     */
    private void startRefreshSpinner()
    {
        // Show the progress now if the menu item exists, otherwise once it does
        boolean pending;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else
            pending = true;
        progressPending = pending;
    }

    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressPending = false;
    }

    /**
     * Asks the manager to load the saved playlist file with maxAge milliseconds as the age limit;
     * the answer is a LOADED or NOT_LOADED broadcast, and NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        // Load the last saved playlist
        Context context = this;
        Intent playlistIntent = new Intent("com.dorvavia.Disco.Radio.Radio76629.PlaylistManager.action.LOAD",
                                           null, context,
                                           Radio76629_PlaylistManager.class);
        playlistIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", PlaylistFileName);
        playlistIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistIntent);
    }

    /**
     * Publishes this playlist through the manager's static holder before starting the SAVE action,
     * because the intent carries only the file name; the SAVED broadcast changes nothing here.
     */
    private void savePlaylist()
    {
        // Save the playlist
        Context context = this;
        Intent saveIntent = new Intent("com.dorvavia.Disco.Radio.Radio76629.PlaylistManager.action.SAVE",
                                       null, context,
                                       Radio76629_PlaylistManager.class);
        saveIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", PlaylistFileName);
        Radio76629_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Seeds the manager's current playlist with an expander built here with name, source, shuffle,
     * repeat and id, then sends the four resource array ids so the manager fills in the tracks and
     * saves afterwards. The answer is an EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist()
    {
        // Have the playlist manager expand the playlist from the resources
        Context context = getApplicationContext();
        Intent playlistIntent = new Intent("com.dorvavia.Disco.Radio.Radio76629.PlaylistManager.action.EXPAND",
                                           null, context,
                                           Radio76629_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = PlaylistHashName;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio76629_PlaylistManager.setCurrentPlaylist(expander.build());
        playlistIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio76629_track_files);
        playlistIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio76629_track_titles);
        playlistIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio76629_track_descriptions);
        playlistIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio76629_track_types);
        playlistIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", PlaylistFileName);
        playlistIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);

        // Show that it's loading
        startRefreshSpinner();
    }

    /**
     * Hands newPlaylist to the service, carrying its playing position over when needed. If the
     * service holds a playlist unequal to the field playlist and not the same playlist as
     * newPlaylist, the call returns and the service keeps its own. Both callers pass the field
     * itself, so the comparison is against newPlaylist.
     */
    private void attachPlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // Carry the playing track over to the new playlist
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only when its item is the one the service is on;
                    // otherwise the current item is searched in newPlaylist by item, then by uri.
                    // Example: service at index -1 playing uri U, found at 6 in newPlaylist, gives
                    // index 6.
                    if (currentIndex == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            currentIndex = -1;
                    }
                    // An index that was not found, -1, leaves newPlaylist's own current index.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // The new playlist takes the service's playback state whenever the service had a
                // playlist.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * playback state and current index, to the activity's preferences.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int startIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (startIndex == -1)
                startIndex = 0;

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
                // Save the current list index
                SharedPreferences.Editor prefs = settings.edit();
                if (prefs != null)
                {
                    prefs.putInt("listIndex", startIndex);

                    // Save the player state
                    if (playlist != null)
                    {
                        String playerState = playlist.playbackState.name();
                        prefs.putString("playerState", playerState);
                        int currentIndex = playlist.getCurrentIndex();
                        prefs.putInt("currentTrack", currentIndex);
                    }
                    prefs.commit();
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView's -1 for no position, are ignored.
     */
    @Override
    public final void onItemClick(int pos)
    {
        // Play the selected track
        if (pos < 0)
            return;
        playTrack(pos);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Reconciles the cache service's records with files on disk and with the player on a
     * background thread, returning whether any record changed; onPostExecute then redraws the
     * rows. It reads the activity's fields directly, taking playlist and audioService once at the
     * start.
     */
    final class CacheSyncTask extends AsyncTask
    {
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = playlist;
            AudioService audioService = Radio76629.this.audioService;
            boolean changed = false;
            if (currentPlaylist != null && cacheService != null)
            {
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (audioService != null)
                {
                    boolean syncedPlayer = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // isPlayingItem only matters when syncedPlayer is true; otherwise playingItem
                    // is AudioItem.empty().
                    AudioItem playingItem = syncedPlayer ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    // The loop checks isCancelled on each item, so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isPlayingItem = audioItem.isSameAs(playingItem);
                            if (cacheService.contains(uri))
                            {
                                // Make the cache state match the files on disk
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // Disk reconciliation: a cached record whose file is gone loses
                                // its cached flag, and a DOWNLOADED record becomes cached if its
                                // file exists, or NONE if not. Example: DOWNLOADED with a missing
                                // file becomes NONE.
                                if (cacheItem.cached)
                                {
                                    // A complete item whose file is gone loses its complete flag.
                                    if (!hasCachedFile(cacheItem.fileName))
                                    {
                                        cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (hasCachedFile(cacheItem.fileName))
                                        cacheService.setItemFlag(uri, true);
                                    else
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }

                                // Resume queued downloads, and clear stale playing states
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued records are enqueued again only when the network allows
                                // downloads and the item is downloadable and not live; a PLAYING
                                // or STREAMING record that is not the player's current item
                                // becomes STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                        cacheService.enqueueDownload(audioItem.uri);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                         (!syncedPlayer || !isPlayingItem))
                                {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Mark the item the player is on
                            if (syncedPlayer && isPlayingItem)
                            {
                                // The player's current item is marked STREAMING or PLAYING while
                                // playing, PAUSED while paused, and left alone otherwise; this
                                // runs even for uris the cache did not contain.
                                CacheItem.CacheState playerState;
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                        playerState = CacheItem.CacheState.STREAMING;
                                    else
                                        playerState = CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    if (!audioService.isPaused())
                                        continue;
                                    playerState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setItemStatus(uri, playerState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound player only disk reconciliation runs; continue skips records
                    // that already match, so they leave changed false.
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            if (cacheService.contains(uri))
                            {
                                // Make the cache state match the files on disk
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.cached)
                                {
                                    if (hasCachedFile(cacheItem.fileName))
                                        continue;
                                    cacheService.setItemFlag(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (hasCachedFile(cacheItem.fileName))
                                        cacheService.setItemFlag(uri, true);
                                    else
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        /**
         * No cleanup on cancellation; AsyncTask calls onCancelled instead of onPostExecute after a
         * cancel.
         */
        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // Redraws rows only for an uncancelled run that changed something.
            if (!isCancelled() && changed && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
