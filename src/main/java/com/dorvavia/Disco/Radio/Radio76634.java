/*
 * Shows one station playlist, plays it through a bound AudioService and tracks downloads through a
 * bound AudioCacheService, sending every playback command to the service as an intent. The list is
 * either built at once from resource arrays, or, when expandable, requested from
 * Radio76634_PlaylistManager, which answers with local broadcasts that PlaylistManagerReceiver
 * turns into the shared `playlist` field. Services are bound and the three receivers registered in
 * onStart, then released in onStop, so service references and receivers exist only between those
 * calls. Track info goes from the context menu through a progress dialog (id 3), whose preparation
 * starts a background lookup whose result fills the trackInfo fields and opens the info dialog (id
 * 2). Setting a track as a system sound passes a write-settings check and a storage-permission
 * check before SetRingtoneService is started.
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

public class Radio76634 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * Static, so one checker serves every instance; it is used only by isParentReachable, with the
     * key "material".
     */
    private static AndromoActivity.ParentChecker appHelper = new AndromoActivity.ParentChecker();
    private static boolean defaultEnabled = true;

    //
    // Communicating with system
    //
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created and registered in onStart and unregistered and set to null in onStop, so null means
     * no registration is active and onStart may register again.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Follows the same null-means-unregistered rule as playlistManagerReceiver; it receives the
     * playback broadcasts for state, position, now-playing text, track change and errors.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from the binder in cacheConnection; while null, cache actions fall back to sending
     * intents to AudioCacheService, and CacheSyncTask does no reconciliation.
     */
    private AudioCacheService audioCacheService;
    /**
     * Guards both the bind in onStart and the unbind in onStop, so the connection is never unbound
     * twice or bound while already bound.
     */
    private boolean cacheBound;
    private CacheSession pendingTrackInfoState;

    //
    // Track info
    //
    private String statusText;
    /**
     * Root view of the info dialog (id 2), inflated once in onCreateDialog; onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll offset while the dialog is showing.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, saved while it shows, restored in onCreate and reset to 0
     * whenever new info is loaded, so fresh info opens at the top.
     */
    int trackInfoScrollY;
    /**
     * These six strings are the content of the info dialog; onPrepareDialog hides the heading,
     * line and text of any row whose string is null or empty, and all six survive recreation
     * through the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched; saved as "GettingTrackInfo" so a recreated activity
     * resumes the fetch, and cleared when a result arrives, the fetch fails or the progress dialog
     * is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup; the progress dialog's cancel listener and onDestroy cancel it, and
     * each result path sets it back to null.
     */
    TrackInfoTask loadTask;
    /**
     * URI of the last live stream whose lookup gave an empty result; isNewHtml compares against it
     * so the same stream is not looked up again, and it is cleared when a lookup for any stream
     * succeeds.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog (id 2) should be shown; its OK button and cancel set it false,
     * and onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * -1 means not yet set; onCreate replaces it with StationNames.getDefaultIndex, and the value
     * is then passed to StationNames.getName to build the fallback share text.
     */
    int accentColor = -1;

    //
    // User data and play engine
    //
    private boolean shareVisible = true;
    private boolean shareAllowed = true;
    private boolean notificationAllowed = false;
    private boolean ringtoneAllowed = false;
    /**
     * Requests playback of track 0 once the service and playlist are both present; autoPlayTrack
     * takes precedence when it is 0 or more.
     */
    private boolean autoPlayPending;
    private boolean alarmAllowed = false;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh start; -1
     * means no request, and it is reset to -1 once consumed.
     */
    private int autoPlayTrack = -1;

    //
    // Lifecycle
    //
    private boolean retainedConfig;

    //
    // Playlist management
    //
    protected RecyclerView recyclerView;
    /**
     * Owned by this activity and used both to restore the saved scroll position and to read the
     * first fully visible row in savePlaylistState.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Chooses between the manager-driven list and the fixed list from resources; it is saved
     * across recreation because the manager may be busy when onCreate runs.
     */
    private boolean playlistExpandable;
    /**
     * Set when the refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation and clears it.
     */
    private boolean refreshing;
    /**
     * Decides whether the refresh item is kept in the options menu; it is set only for expandable
     * playlists.
     */
    private boolean needRefresh;
    /**
     * Null until the menu is created, or when refresh is removed from it; the animation helpers
     * depend on this to choose between starting now and deferring.
     */
    private MenuItem refreshMenuItem;
    /**
     * The list shown by the adapter; it may be replaced by the service's own instance when both
     * are the same playlist, so changes to its index or modes can reach the service directly.
     */
    private Playlist playlist;
    /**
     * Most recent cache reconciliation task; onStop cancels it, and cacheConnection and
     * updatePlaylistAdapter each start a new one.
     */
    private CacheSyncTask cacheTask;

    //
    // User interface
    //
    private ImageButton playButton;
    private ImageButton stopButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * Background colour for the controls layout, taken from the toolbar swatch when one is
     * reported.
     */
    private int toolbarColor;
    /**
     * 0xDFFFFFFF is 0xDFFFFFFF: white with alpha 0xDF (223 of 255). applyToolbarColors replaces it
     * from the toolbar theme or the palette swatch.
     */
    private int textColor = 0xDFFFFFFF;
    /**
     * Derived from textColor and the toolbar theme's accent colour in applyToolbarColors.
     */
    private int iconColor = 0xDFFFFFFF;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int initialRotation = -1;

    /**
     * Created once and reused, so a new message replaces the one showing instead of queueing
     * behind it.
     */
    private Toast toast = null;

    /**
     * The sound request waiting for a permission: type 1 ringtone, 2 notification, 3 alarm, plus
     * its list index; -1 in both means nothing is pending, and every grant, refusal or cancel path
     * resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    //
    // Media playback
    //
    private AudioService audioService;
    /**
     * serviceBound is set by the connection callback, while serviceBinding marks a bind call in
     * flight, so onStart does not call bindService again before the connection arrives; onStop
     * resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it by background
     * callbacks run on the main thread where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Player type read from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Visibility the next blink tick applies to the time view; each tick flips it, so the time
     * text alternates between shown and hidden while paused.
     */
    private boolean blinkOn = false;

    /**
     * Connection for AudioService: on connect it adopts the service, brings the UI in line with
     * it, reconciles the two playlists and then carries out any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to its service; audioService is checked for null
            // afterwards because the code treats the result of get() as possibly null.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // Sync up with service
            updatePlaybackUi();

            // A paused service playing this list makes the time text blink, the same as when a
            // Paused broadcast arrives.
            if (audioService != null &&
                    isPlayingThisPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // If the service holds no list, this one is handed over without starting playback; if
            // it holds the same playlist, its instance is adopted so the activity and service
            // share one current index and state.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlayOnLoad(false);
                }
                else if (playlist.isSamePlaylist(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlayOnLoad(false);
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }

                // Auto-play waits for the connection because playTrack needs audioService; both
                // requests are cleared so a later reconnection does not start playback again.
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
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService: on connect it points the service at its cache files and
     * starts a CacheSyncTask, because updatePlaylistAdapter only starts one when the cache service
     * is already bound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.prefetch("Radio76634_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio76634.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // pendingTrackInfoState is cleared together with the binding flag, so it does not
            // outlast the cache connection.
            cacheBound = false;
            pendingTrackInfoState = null;
        }
    };

    /**
     * Ticks of this timer alternate the time view between visible and invisible; it is started
     * while playback of this list is paused and stopped on Preparing, Playing or Stopped, after
     * which the view is made visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }});

    /**
     * Polls the service for the position and reschedules itself every 1000 ms only while the
     * service reports playing, so a pause or stop ends the loop without an explicit cancel.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
                return;

            if (seekBar != null) {
                // A position of -1 means the service has none; the seek bar is then given -1 and
                // the time shows "0:00".
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
                else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                // Without a seek bar the loop posts itself on the time view instead, so the time
                // keeps updating after onStop has dropped the seek bar reference.
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
                else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the context menu for one row: the group id selects the action and the item id carries
     * the row position, which onContextItemSelected reads back as the list index.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Nothing is added for an index the playlist rejects, so no action can be chosen for a row
        // that no longer exists.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem workingItem = playlist.getItem(position);
            if (workingItem != null) {
                menu.setHeaderTitle(workingItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio; notification, alarm and share depend
            // only on their allow flags.
            if (ringtoneAllowed && hasTelephony()) {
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
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio76634_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Asks the static checker, with the key "material", whether the parent screen can be reached.
     */
    @Override
    protected boolean isParentReachable()
    {
        return appHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the one used when opening the write-settings screen; if the permission is
     * now granted the pending sound request resumes through setAsSound, which may still ask for
     * storage access, otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    setAsSound(pendingPermissionType, pendingPermissionTrack);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons; playback commands go to the service as intents, while prev and
     * next move the local selection when the service is playing another list or none.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this playlist before the play intent, so play always
                    // targets this list; with no playlist the track index sent is 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    final int track = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", track);
                    intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // Only when the service plays this list is the command sent to it; otherwise the
                // local current index moves and the adapter redraws to show the new selection.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE starting from the effective mode, which
                // may come from preferences rather than the playlist, and shows a toast naming the
                // new mode.
                if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap advances repeat OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no
                // playlist the cycle starts from OFF, so the first tap gives ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        // The item id is the row position stored by onCreateItemContextMenu; the group id picks
        // the action, and a handled group returns true while unknown groups go to the base class.
        final int listIndex = item.getItemId();
        if (listIndex != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 share one path: without permission to write system settings the
                // user is asked first and the type and index wait in the pending fields; otherwise
                // setAsSound runs at once.
                case 1: // Ringtone
                    if (ringtoneAllowed) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(1, listIndex);
                        } else {
                            setAsSound(1, listIndex);
                        }
                    }
                    break;

                case 2: // Notification
                    if (notificationAllowed) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(2, listIndex);
                        } else {
                            setAsSound(2, listIndex);
                        }
                    }
                    break;

                case 3: // Alarm
                    if (alarmAllowed) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(3, listIndex);
                        } else {
                            setAsSound(3, listIndex);
                        }
                    }
                    break;

                case 4: // Share
                    // Shares a text built from the chosen item; when that text comes back empty,
                    // the "listening to" phrase with the station name is used instead.
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem workingItem = playlist.getItem(listIndex);
                            if (workingItem != null) {
                                String shareText = getNowPlayingText(workingItem);
                                if (shareText.length() == 0) {
                                    String stationName =
                                            StationNames.getName(this, accentColor);
                                    shareText = getString(R.string.listening_to, stationName);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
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

                // Downloads the item and plays it when done: a PendingIntent for the PLAY action
                // is handed to the cache service, or, when the cache service is unbound, to a
                // DOWNLOAD intent with the same autoplay extras.
                case 11: // Download and play immediately
                    if (playlist != null) {
                        AudioItem workingItem = playlist.getItem(listIndex);
                        if (workingItem != null && workingItem.isDownloadable() && !workingItem.type.isLiveStream()) {
                            // A fresh request code keeps this PendingIntent distinct from any
                            // earlier one, because with flags 0 the platform would otherwise
                            // return an existing PendingIntent whose intent matches and update
                            // nothing.
                            int requestCode = IdGenerator.next();
                            PendingIntent autoPlayIntent = getPendingPlayIntent(
                                    requestCode, playlist, workingItem.title, listIndex);
                            if (autoPlayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(workingItem.uri,
                                            false, true, autoPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI",
                                            workingItem.uri);
                                    downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra(
                                            "com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT",
                                            autoPlayIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Queues a download without autoplay; live streams and items that are not
                // downloadable are ignored.
                case 12: // Download
                    if (playlist != null) {
                        AudioItem workingItem = playlist.getItem(listIndex);
                        if (workingItem != null && workingItem.isDownloadable() && !workingItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(workingItem.uri);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI",
                                        workingItem.uri);
                                downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs a bound cache service; without one the choice does nothing.
                case 13: // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem workingItem = playlist.getItem(listIndex);
                        if (workingItem != null) {
                            audioCacheService.cancelDownload(workingItem.uri);
                        }
                    }
                    break;

                // Both groups play the chosen row through playTrack, which also points the service
                // at this list.
                case 14: // Play now
                case 15: // Play immediately
                    playTrack(listIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only on the row that is the current track of this list while
                // the service is playing this same playlist.
                case 16: // Pause now
                    if (audioService != null && playlist != null) {
                        Playlist audioPlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(audioPlaylist) && playlist.isCurrentIndex(listIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlayOnLoad(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17: // Stop now
                    if (audioService != null && playlist != null) {
                        Playlist audioPlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(audioPlaylist) && playlist.isCurrentIndex(listIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlayOnLoad(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // For the service's current track this list restarts it through replay and resets
                // the stored progress to 0; for any other row only the stored progress is reset,
                // which needs the cache service; in both cases the rows redraw.
                case 18: // Delete
                    boolean dirty = false;
                    if (audioService != null && playlist != null) {
                        Playlist audioPlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(audioPlaylist) && playlist.isCurrentIndex(listIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlayOnLoad(false);
                            audioService.replay();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(listIndex), 0);
                            }
                            dirty = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(listIndex), 0);
                            dirty = true;
                        }
                        if (dirty) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                    break;

                // Removes the cached copy, through the bound service when available or a DELETE
                // intent to AudioCacheService otherwise.
                case 19: // Remove from cache
                    if (playlist != null) {
                        AudioItem workingItem = playlist.getItem(listIndex);
                        if (workingItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(workingItem.uri);
                            } else {
                                Intent uncacheIntent = new Intent(
                                        "com.dorvavia.Disco.Radio.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                uncacheIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI",
                                        workingItem.uri);
                                startService(uncacheIntent);
                            }
                        }
                    }
                    break;

                // Stores the chosen item and shows the progress dialog; onPrepareDialog for that
                // dialog starts the lookup for pendingItem.
                case 6: // Track info
                    if (playlist != null) {
                        AudioItem workingItem = playlist.getItem(listIndex);
                        if (workingItem != null) {
                            workingItem.type.isLiveStream();
                            pendingItem = workingItem;
                            showDialog(3);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds the controls and list, restores saved dialog and refresh state, then obtains the
     * playlist either from resources at once or through the playlist manager, whose answer arrives
     * later as a broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio76634_activity_title);

        // Inflate the playback controls into the stub
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // With NO_ID the inflated root keeps the id from its own layout; if nothing is inflated
        // the stub is hidden so it takes no space.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play

        if (playButton == null) {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Pause

        if (pauseButton == null) {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Stop

        if (stopButton == null) {
            stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Playlist

        recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = StationNames.getDefaultIndex(this);
        }

        Intent intent;

        // This local also becomes true when a lookup was under way at save time, which makes the
        // playlist load with a maximum age of 0 instead of a day.
        boolean showingTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // The key "LastBad7Html" must stay the same as the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text that was on screen before recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            showingTrackInfo = false;
        }

        intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreation such as a rotation does
        // not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Get the lists

        boolean managerBusy = Radio76634_PlaylistManager.isLoadingOrExpanding(this);
        if (!managerBusy) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio76634_track_types, R.array.Radio76634_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 24 * 3600 * 1000 = 86,400,000 ms, one day; the product is computed in int and
                // fits well below 2,147,483,647 before widening to long.
                long maxAgeMilliseconds = (this.showingTrackInfo || showingTrackInfo) ? 0 : 24
                        * 3600 * 1000;
                loadPlaylist(maxAgeMilliseconds);
            }
            else {
                // Fixed list built from the resource arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The name and id match those used in expandPlaylist, so both ways of building the
                // list produce the same identity.
                expander.name = "Radio76634/radio_playlist_404187_432666_76634";
                expander = expander.fromResources(this, R.array.Radio76634_track_files, R.array.Radio76634_track_titles,
                        R.array.Radio76634_track_descriptions, R.array.Radio76634_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                playlist = expander.build();
                // The fixed list needs no manager round trip, so the adapter is set up at once.
                updatePlaylistAdapter();
            }
        }
        else {
            // The manager is loading or expanding the playlist. On a fresh start the refresh flags
            // are recomputed; a restored instance keeps its saved values.
            if (savedInstanceState == null) {
                // needRefresh mirrors playlistExpandable here so the refresh menu item appears for
                // an expandable list.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio76634_track_types, R.array.Radio76634_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio76634_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        // Save initial rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors use the toolbar theme colours until onToolbarSwatchReady
        // supplies a swatch.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the indeterminate progress dialog shown while info
     * is fetched; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                // The dialog's content is filled in onPrepareDialog()
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the lookup and removes dialog 3 so the next request creates a
                // fresh dialog; with no lookup running, cancelling does nothing more.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Shows or removes the share item, keeps the refresh item only when needRefresh is set, and
     * starts an animation that was asked for before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            // refreshMenuItem is assigned before startRefreshAnimation so the deferred animation
            // expands the item instead of being deferred again.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the lookup and drops the references to the pending item and the service; the blink
     * timer is stopped so it does not keep touching the view.
     */
    @Override
    protected void onDestroy()
    {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        pendingItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        super.onDestroy();
    }

    /**
     * Refresh, share and stop are marked handled; unhandled choices go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = false;
        switch (item.getItemId()) {
        case R.id.refresh:
            // The list position is saved before the expand request so the rebuilt list can scroll
            // back to it.
            savePlaylistState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            processed = true;
            break;
        case R.id.share:
            // With a track in the service, the text joins the "listening to" phrase and the
            // shareable URI with a space; a track named "Song" with a shareable URI "u" gives the
            // phrase for "Song" followed by " u".
            String text = "";
            // Try and get data from the audio service if available
            if (audioService != null && audioService.hasTrack()) {
                String trackName = audioService.getNowPlayingText();
                if (trackName != null && trackName.length() > 0 &&
                        !trackName.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, trackName);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasShareableUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
            }
            // Otherwise use the selected track of the local playlist
            else if(playlist!= null){
                int track = playlist.getCurrentIndex();
                if(track != -1){
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = getNowPlayingText(audioItem);
                }
            }
            if (text == null || text.length() == 0) {
                String defaultStationName = StationNames.getName(this, accentColor);
                text = getString(R.string.listening_to, defaultStationName);
            }
            // Launch sharing activity
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            processed = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
            }
            processed = true;
            break;
        // Shuffle choices leave processed false, so the base class's handler also runs for them.
        case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffle, null);
            }
            break;
        case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffle, null);
            }
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            processed = true;
            break;
        // Repeat choices change and persist the mode only when a playlist exists, and are passed
        // to the base class otherwise.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                setRepeatMode(repeat, null);
                processed = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                Playlist.RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeat, null);
                processed = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                Playlist.RepeatMode repeat = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeat, null);
                processed = true;
            }
            break;

        }

        if (!processed) {
            processed = super.onOptionsItemSelected(item);
            if(processed) return processed;
        }
        return processed;
    }

    /**
     * A row tap plays that row; negative positions are ignored.
     */
    @Override
    public void onItemClick(int trackIndex)
    {
        // Ignore invalid positions
        if (trackIndex < 0)
            return;

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The scroll position, current track and playback state are saved every time the activity
     * pauses.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaylistState();

        retainedConfig = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the lookup for pendingItem,
     * choosing a stream query, an asset metadata read or a file metadata read.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case 2:
            // Each optional row shows its heading, line and text only when its string is
            // non-empty, and hides all three otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                    }
                    else {
                        // An empty description, or a missing description view, returns early,
                        // which also skips the scroll restore below.
                        return;
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                    return;
                }
                ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                if (scroll != null) {
                    final ScrollView postScroll = scroll;
                    // The scroll is posted so it runs after the dialog has been laid out.
                    scroll.post(new Runnable() {

                        @Override
                        public void run()
                        {
                            postScroll.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
            break;

        case 3:
            if (pendingItem != null) {
                final AudioItem item = pendingItem;
                // Live streams are queried over the network unless their URI is the one that last
                // gave an empty result; that URI gets empty info at once without another query.
                if (item.type.isLiveStream()) {
                    boolean isNew = isNewHtml(item.uri);
                    if (isNew) {
                        pendingItem = item;
                        StreamInfoTask c = new StreamInfoTask(new StreamInfoTask.ResultListener()
                        {
                            @Override
                            public void onResult(final StreamInfo streamInfo)
                            {
                                // StreamInfo.empty() is compared by identity; getting that object
                                // or null counts as no info, and the URI is then remembered in
                                // lastBadHtml.
                                if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                                    lastBadHtml = null;
                                    showTrackInfo(item, streamInfo);
                                }
                                else {
                                    lastBadHtml = item.uri;
                                    showTrackInfo(item, StreamInfo.empty());
                                }
                            }

                            @Override
                            public void onError(final String url, final int errorCode)
                            {
                                // A failed lookup is followed by an empty result in onResult,
                                // which remembers the URI.
                            }
                        });
                        loadTask = c;
                        c.execute(new String[] {
                            item.uri
                        });
                    }
                    else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else {
                    pendingItem = item;
                    // The callback may not come on the main thread, so it clears the task state
                    // and posts the dialog changes to handler.
                    final TrackInfoCallback callback =
                        new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                pendingItem = null;
                                loadTask = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            // Title and description come from the item; without
                                            // track info, album, artist and year are blanked.
                                            trackInfoTitle = item.title;
                                            // Without info, album, artist and year are empty and
                                            // their rows are hidden by onPrepareDialog.
                                            trackInfoAlbum = (info != null) ? info.album : "";
                                            trackInfoArtist = (info != null) ? info.artist : "";
                                            trackInfoYear = (info != null) ? info.year : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };

                    // Asset items are opened by file descriptor for MetadataLoader; other items
                    // are read by FileInfoTask from their URI.
                    boolean fromAssets = item.isAsset();
                    if (fromAssets) {
                        MetadataLoader m = new MetadataLoader(callback);
                        loadTask = m;
                        try {
                            String path = item.uri;
                            // Assets are opened relative to playlist.folder. Folder "music" and
                            // uri "a.mp3" give "music/a.mp3"; a null or empty folder uses the uri
                            // alone, as it is while playlist is still null. openFd throws IOException
                            // for assets stored compressed in the package.
                            String dir = playlist != null ? playlist.folder : null;
                            if (dir != null && !"".equals(dir)) {
                                path = dir + "/" + path;
                            }
                            AssetFileDescriptor descriptor =
                                    getAssets().openFd(path);
                            m.execute(new AssetFileDescriptor[] {
                                descriptor
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                            loadTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Radio76634.this,
                                                R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else {
                        FileInfoTask f = new FileInfoTask(callback);
                        loadTask = f;
                        f.execute(new String[] {
                            item.uri
                        });
                    }
                }
            }
            else {
                // With no pending item, such as a progress dialog restored without one, the dialog
                // is removed through the handler.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Request codes 1, 2 and 3 are the sound types from setAsSound; type 3 is sent as 4, the value
     * startSetRingtoneService and getRingtoneTypeName accept for alarms.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionTrack, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome, so a later grant for another
        // request cannot act on it.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Only expandable lists react: an EXPANDED status expands again and a SAVED status reloads the
     * file if it is less than a day old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (!playlistExpandable)
            return;

        AdManager.refresh();

        PlaylistStatus status = Radio76634_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        }
        else if (status == PlaylistStatus.SAVED) {
            long maxAgeMilliseconds = 24 * 3600 * 1000;
            loadPlaylist(maxAgeMilliseconds);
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

    /**
     * Marks that the instance is retained across a configuration change; onPause sets the flag
     * false again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the pending lookup, the last empty stream URI, the info dialog content and scroll,
     * and the refresh flags under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog shows; otherwise the value restored
        // earlier is kept in memory but not saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services, registers the three receivers with the local broadcast manager and
     * refreshes the controls; the null and bound checks keep repeated starts from binding or
     * registering twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding) {
            // The flag is set before bindService so a second onStart before the connection arrives
            // does not bind again.
            serviceBinding = true;
            Intent service = new Intent("com.dorvavia.Disco.Radio.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
            bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dorvavia.Disco.Radio.Radio76634.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio76634.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio76634.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio76634.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio76634.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, then cancels the
     * cache task, unbinds the services and unregisters every receiver.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio76634_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // Dropping these references makes updatePlaybackUi set the title again and makes the
        // progress loop use the time view until they are looked up anew.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A colour of -1 leaves the controls background as it is; the swatch is passed on to tint the
     * controls.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int swatch)
    {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(swatch);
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

    /**
     * -1 takes the text colour from the toolbar theme; when that theme attribute does not resolve,
     * textColor keeps its earlier value. Play, pause and stop icons are tinted with SRC_IN and the
     * title and time take the same colour.
     */
    private void applyToolbarColors(int color)
    {
        if (color == -1) {
            int themeId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                textColor = color;
            }
        }
        else {
            textColor = color;
        }

        iconColor = textColor;
        int themeId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            iconColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), textColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }

        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Publishes an empty list with the right identity to the manager, then asks it to fill the
     * list from the resource arrays and save it; the answer comes as a PLAYLIST_EXPANDED
     * broadcast.
     */
    private void expandPlaylist()
    {
        Intent service = new Intent("com.dorvavia.Disco.Radio.Radio76634.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Radio76634_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio76634/radio_playlist_404187_432666_76634";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio76634_PlaylistManager.setCurrentPlaylist(expander.build());
        service.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio76634_track_files);
        service.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio76634_track_titles);
        service.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio76634_track_descriptions);
        service.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio76634_track_types);
        service.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76634_playlist.json");
        service.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(service);
        startRefreshAnimation();
    }

    /**
     * Shuffle and repeat modes use these shared preferences, while the list position uses the
     * per-activity preferences.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.dorvavia.Disco.Radio.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getPlaylistRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * A saved mode takes precedence, then the playlist's mode, then the service's, with SEQUENTIAL
     * last; valueOf throws if the saved string is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode()
    {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            } else {
                return Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * The mode is written to both the local and the service playlist, which may be the same
     * object, and is saved for later lists.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist audioPlaylist;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        } else {
            audioPlaylist = null;
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }
        // Shuffle and repeat go to the shared "com.dorvavia.Disco.Radio.AudioActivity"
        // preferences, unlike the per-activity list position. commit() writes synchronously.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through setRepeatMode, the local list directly, and the name is
     * saved as "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void savePlaylistState()
    {
        if (layoutManager != null) {
            // Index of the first fully visible row
            int stationIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, as with an empty list, position 0 is saved instead of
            // -1.
            if (stationIndex == -1) {
                stationIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", stationIndex);
                    // Also store the current track index and playback state
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * True only when the service holds a list that isSamePlaylist accepts as this one; with no
     * service or no list it is false.
     */
    private boolean isPlayingThisPlaylist()
    {
        if (audioService != null && playlist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            return playlist.isSamePlaylist(audioPlaylist);
        } else {
            return false;
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when no usable file
     * exists, which makes the receiver expand the list.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent service = new Intent("com.dorvavia.Disco.Radio.Radio76634.PlaylistManager.action.LOAD", null, this,
                Radio76634_PlaylistManager.class);
        service.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76634_playlist.json");
        service.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(service);
    }

    /**
     * Before API level 23 the permission is granted at install, so no runtime check is needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Sets the local current index, then plays only when the adapter has an item at that index and
     * the service is present; otherwise only the selection changes.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem oldItem = adapter != null ? adapter.getItem(trackIndex) : null;

        if (oldItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlayOnLoad(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi set the title for the new
            // track; if the service is not bound, the same intent is used to bind it.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Builds the PLAY intent for the service with track index, player type, playlist id, manager
     * action prefix and title, plus a PendingIntent that loads the saved playlist file, so the
     * service can play the track later even without this activity.
     */
    private PendingIntent getPendingPlayIntent(
            int requestCode, Playlist playlist, String trackTitle, int trackIndex)
    {
        PendingIntent pendingPlayIntent = null;
        Intent playIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.PLAY", null, this,
                AudioService.class);

        playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
        if (playlist != null) {
            playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_MANAGER_PREFIX",
                Radio76634_PlaylistManager.getActionPrefix());
        if (trackTitle != null && !trackTitle.isEmpty()) {
            playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TITLE", trackTitle);
        }
        Intent loadIntent = Radio76634_PlaylistManager.createLoadIntent(this, "Radio76634_playlist.json");
        playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
        pendingPlayIntent = PendingIntent.getService(
                this, requestCode, playIntent, 0);

        return pendingPlayIntent;
    }

    /**
     * statusText keeps the title so it can be saved and restored; the view is looked up once and
     * then reused.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Only a manager reporting PHONE_TYPE_NONE counts as no telephony; a missing manager counts as
     * having it.
     */
    private boolean hasTelephony()
    {
        final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            // Device has no phone radio
            return false;
        } else {
            return true;
        }
    }

    /**
     * Requires a bound cache service and a non-empty path, and checks the file at the path the
     * cache service gives for it.
     */
    private boolean isCachedFilePresent(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Records the request, then runs it at once when storage permission is granted; otherwise it
     * shows a rationale dialog or asks directly, using the type as request code so
     * onRequestPermissionsResult can resume it.
     */
    private void setAsSound(int type, final int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case 1: // ringtone
                    startSetRingtoneService(trackIndex, 1);
                    break;

                case 2: // notification
                    startSetRingtoneService(trackIndex, 2);
                    break;

                case 3: // alarm
                    startSetRingtoneService(trackIndex, 4);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack =  -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener =
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The positive button requests the permission with the pending
                                // type as request code; negative or any other button drops the
                                // pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio76634.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack =  -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Reset pending operation
                                pendingPermissionType = -1;
                                pendingPermissionTrack =  -1;
                            }
                        };
                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(
                        this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Accepts only 1, 2 and 4 and throws IllegalArgumentException for any other type, so callers
     * pass 4 for alarms rather than 3.
     */
    private String getRingtoneTypeName(int type)
    {
        int localizedStringId;
        switch (type) {
        case 1:
            localizedStringId = R.string.ringtone;
            break;
        case 2:
            localizedStringId = R.string.notification_sound;
            break;
        case 4:
            localizedStringId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(localizedStringId);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for ringtones, that the device has telephony; each failure
     * shows its own toast.
     */
    private void startSetRingtoneService(int trackIndex, int type)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem workingItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    workingItem = playlist.getItem(trackIndex);
                }
                if (workingItem != null) {
                    boolean isNetworkStream = workingItem.type.isLiveStream();
                    if (isNetworkStream) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type));
                        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_ITEM", workingItem);
                    // The playlist folder travels with the item so the service can locate it the
                    // same way other parts of the activity do.
                    intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(
                    R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the request and asks the user to open the system write-settings screen for this
     * package; the result returns to onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(int type, final int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener =
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dorvavia.Disco.Radio"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack =  -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack =  -1;
                    }
                };
        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * The same click listener serves both buttons, so it must tell them apart by the which
     * argument.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets refreshing so
     * onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshing = false;
        }
        else {
            // Start once the menu item exists
            refreshing = true;
        }
    }

    /**
     * refreshing is cleared even without a menu item, so a deferred start does not happen after
     * the work has finished.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshing = false;
    }

    private void showToast(String message)
    {
        // Empty or null messages are ignored.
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
     * Hands newPlaylist to the service while keeping the service's current track: when the service
     * holds another version of the same playlist, the track index carries over, and the playback
     * state is copied.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.ensureInitialized();
                // When the service list differs from this one but is not the same playlist as
                // newPlaylist, the method returns without changing the service.
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's index is kept only if it still points at the service's
                    // current item; otherwise that item is searched in newPlaylist by equality and
                    // then by URI. An item at index 3 in the old list and 5 in the new one gives
                    // 5.
                    int targetIndex = currentPlaylist.getCurrentIndex();
                    if (targetIndex == -1 ||
                            !AudioItem.areSame(currentPlaylist.getItem(targetIndex), audioService.getCurrentItem())) {
                        AudioItem workingItem = audioService.getCurrentItem();
                        if (workingItem != null) {
                            targetIndex = newPlaylist.indexOf(workingItem);
                            if (targetIndex == -1) {
                                // Fall back to matching the track URI
                                targetIndex = newPlaylist.indexOfUri(workingItem.uri);
                            }
                        } else {
                            targetIndex = -1;
                        }
                    }
                    // An index of -1, or one out of range, leaves newPlaylist's current index as
                    // it was.
                    if (newPlaylist.isValidIndex(targetIndex)) {
                        newPlaylist.setCurrentIndex(targetIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions; onReceive reads the action and
     * changes no state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dorvavia.Disco.Radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's results: loaded or expanded lists replace playlist, keep the current
     * repeat and shuffle modes, and are synced to the service; a missing file triggers an expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dorvavia.Disco.Radio.Radio76634.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // There's a copy of this code for the PLAYLIST_EXPANDED broadcast.
                boolean setAudioPlaylist = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist servicePlaylist = Radio76634_PlaylistManager.getCurrentPlaylist();
                if (servicePlaylist != null) {
                    playlist = servicePlaylist;
                    // Every loaded list gets the repeat mode of the list it replaces and the
                    // shuffle mode from getPlaylistShuffleMode(), whatever the file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistAdapter();
                    // After a load the list is saved back through the manager.
                    savePlaylist();
                    if (setAudioPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A service paused on this list resumes the blinking time once the new list is
                    // in place.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.dorvavia.Disco.Radio.Radio76634.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.dorvavia.Disco.Radio.Radio76634.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean setAudioPlaylist = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist servicePlaylist = Radio76634_PlaylistManager.getCurrentPlaylist();
                if (servicePlaylist != null) {
                    playlist = servicePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistAdapter();
                    if (setAudioPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh animation stops even when the manager published no playlist.
                stopRefreshAnimation();
            }
            else if ("com.dorvavia.Disco.Radio.Radio76634.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.dorvavia.Disco.Radio.Radio76634.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws if the status string is not a PlaylistStatus name; only an
                    // expand error stops the animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Nothing to update here
        }
    }

    /**
     * The list is published to the manager through its static setter before the SAVE request,
     * because the request carries only the file name.
     */
    private void savePlaylist()
    {
        Intent service = new Intent("com.dorvavia.Disco.Radio.Radio76634.PlaylistManager.action.SAVE", null, this,
                Radio76634_PlaylistManager.class);
        service.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME",
                "Radio76634_playlist.json");
        Radio76634_PlaylistManager.setCurrentPlaylist(playlist);
        startService(service);
    }

    /**
     * Does nothing unless the service is playing this list; the title is set only when the title
     * view reference is empty, and the progress loop is started while playing.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getCurrentPosition();
                String time = (currentPosition != -1) ?
                        TimeFormatter.format(currentPosition) : "0:00";
                setCurrentTimeText(time);
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Creates the adapter once with this activity as click and context listener, later only swaps
     * its playlist, then scrolls to the saved position and starts a cache sync when the cache
     * service is bound.
     */
    private void updatePlaylistAdapter()
    {
        if (recyclerView == null) {
            return;
        }
        if(recyclerView.getAdapter() == null){
            recyclerView.setAdapter(new AudioListAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_radio76634));
        } else {
            AudioListAdapter adapter =
                    (AudioListAdapter)(this.recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        // If possible, scroll the playlist view back to the saved entry
        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null){
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (audioCacheService != null) {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }

        if (playlist != null && audioService != null) {
            // Auto-play starts only when the service is stopped, or paused on another list, so it
            // does not interrupt this list; the track request is consumed either way.
            if (autoPlayTrack >= 0) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isSamePlaylist(audioPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isSamePlaylist(audioPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            } else
                return;

            autoPlayPending = false;
        }
    }

    /**
     * Reconciles cache entries with the files on disk and the service's playback state in the
     * background, and redraws the list if any entry changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object>
    {
        Radio76634 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Queued entries are enqueued again only when downloads are currently allowed.
                boolean onWiFi = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    boolean sameList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, items are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = sameList ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                                if (cacheItem.cached) {
                                    // A cached flag stays only while the cached file exists;
                                    // otherwise it is cleared.
                                    if (!activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(fileName, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry becomes cached when its file is present;
                                    // otherwise it goes back to NONE.
                                    if (activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(fileName, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (onWiFi && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) && (!sameList || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item is marked STREAMING or PLAYING while playing, or
                            // PAUSED while paused; in any other state it is skipped.
                            if (sameList && isCurrent) {
                                CacheItem.CacheState playState;
                                if (audioService.isPlaying()) {
                                    playState = audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(fileName, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            if (activity.audioCacheService.contains(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                                if (cacheItem.cached) {
                                    if (activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(fileName, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(fileName, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (currentPlaylist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean changed = (Boolean)obj;
            // A cancelled task, or one that changed nothing, does not redraw the list.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the controls from service broadcasts, but only while the service is playing this
     * list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignore broadcasts unless this playlist is the one being played
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.STATE");
                intent.getIntExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 0);
                // stateName must be the name of a PlaybackState; valueOf throws for a missing or
                // unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
               switch (state) {
                   // Preparing shows the pause button, stops blinking, resets progress to 0 and
                   // shows the service's now-playing text.
                   case Preparing:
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
                   // Stopped resets the position, shows the play button and clears the title
                   // unless it already reads "no track".
                   case Stopped:
                       if (seekBar == null) {
                           seekBar = (SeekBar)findViewById(R.id.seekbar);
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
                       if (statusText != null &&
                               !statusText.equals(getString(R.string.no_track))) {
                           setTrackTitle("");
                       }
                       break;
                   // Playing refreshes the controls through updatePlaybackUi, which restarts the
                   // progress loop.
                   case Playing:
                       updatePlaybackUi();
                       updatePlayPauseButtons(true);
                       if (blinkTimer != null && currentTimeView != null) {
                           blinkTimer.stop();
                           currentTimeView.setVisibility(View.VISIBLE);
                       }
                       break;
                   // Paused shows the play button and starts blinking the time.
                   case Paused:
                       updatePlayPauseButtons(false);
                       if (blinkTimer != null) {
                           blinkTimer.start();
                       }
                       break;
                   default:
                       break;
               }

               // Every state change redraws the rows so their playing marks follow the service.
               RecyclerView.Adapter adapter =
                       recyclerView.getAdapter();
               if (adapter != null) {
                   adapter.notifyDataSetChanged();
               }
            } else if ("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position extra defaults to 0 when missing.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the "no track" string; while stopped, a title other than
                // "no track" is cleared instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.dorvavia.Disco.Radio.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without a message is ignored.
                String error = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Pause is shown only while playing this list; in any other case play is shown, and the
     * buttons are looked up again if onStop or inflation left them null.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean visible = (isPlaying && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The time view is looked up once and reused; with no such view the text is dropped.
     */
    private void setCurrentTimeText(final String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Title "A", artist "B" and year "C" give "A (B, C)", followed by a space and the URI when it
     * is shareable; an item without a title uses its URI, and the result is always wrapped in the
     * "listening to" phrase.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            final String trackName = item.title;
            // Display track name
            if (trackName != null && trackName.length() > 0) {
                nowPlayingText = trackName;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear =  year != null && year.length() > 0;
                // Create a comma-separated list of available metadata
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                // Append the item's URI if it can be shared
                if (item.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            }
            // Otherwise display raw resource name
            else {
                final String trackResource = item.uri;
                if (trackResource != null && trackResource.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        // Wrap in the "listening to" phrase
        String listeningText = getString(R.string.listening_to, nowPlayingText);
        return listeningText;
    }

    /**
     * False for null and for the URI that last gave an empty result, so that stream is not looked
     * up again.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * With real info and a song title "S", the title becomes the item title, two line separators,
     * then "S"; the stream block lists online or offline for a non-zero or zero status, listeners,
     * peak, maximum and bitrate. Artist, album and year are always blanked.
     */
    private void fillStreamTrackInfo(AudioItem item, StreamInfo streamInfo)
    {
        String shoutcast;
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = streamInfo.getSongTitle().length() > 0
                    ? item.title + newline + newline + streamInfo.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(streamInfo.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(streamInfo.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(streamInfo.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The lookup state is cleared at once on the calling thread, while the dialog changes are
     * posted to the main thread.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo)
    {
        this.loadTask = null;
        this.pendingItem = null;

        if(handler != null)
        {
            handler.post(new Runnable() {

                @Override
                public void run()
                {
                    removeDialog(3);
                    fillStreamTrackInfo(audioItem, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }
}
