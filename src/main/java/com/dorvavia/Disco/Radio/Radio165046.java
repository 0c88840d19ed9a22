/*
 * Shows a playlist of audio tracks in a RecyclerView and drives a bound AudioService by sending it
 * play, pause, stop, previous and next intents, while a bound AudioCacheService keeps per-track
 * download and offline state. Loading, expanding and saving the list are handed to
 * Radio165046_PlaylistManager through startService, and the results come back as local broadcasts
 * that PlaylistManagerReceiver handles: it swaps in the new list, syncs it with the service and
 * rebinds the adapter. AudioServiceReceiver updates the title, time text, seek bar and play/pause
 * buttons from service broadcasts, but only while the service holds this activity's playlist.
 * onStart binds both services and registers the receivers, and onStop undoes both, so the
 * callbacks run between those two calls. The ringtone, notification and alarm actions first pass
 * through a write-settings step and a storage-permission step, and their target is kept in
 * pendingRequestCode and pendingRequestArg until a result arrives.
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
 * An activity that provides a user interface for playing an audio playlist.
 * It connects to and controls a separate component, the AudioService, which
 * plays audio items.
 */
public class Radio165046 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    private static boolean enabled = true;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about this activity with the key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Set by onToolbarSwatchReady whenever the swatch colour is not -1, and then painted as the
     * background of the music controls.
     */
    private int toolbarColor;

    /**
     * The last text passed to setTitleText, kept even when no title view exists yet. It is saved
     * in the instance state and restored in onCreate, and the stop and now-playing handlers
     * compare it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Set when audioConnection connects and cleared in onDestroy; while it is null, the play,
     * pause and stop buttons and most context actions do nothing.
     */
    private AudioService audioService;

    /**
     * A non-null value means the receiver is registered: onStart creates and registers it only
     * while it is null, and onStop unregisters it and sets it back to null, so repeated starts
     * never register it twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Becomes true only in cacheConnection.onServiceConnected, not when bindService is called, so
     * onStop unbinds the cache service only after a connection has actually arrived.
     */
    private boolean cacheBound;
    /**
     * Taken from the cache binder on connect; CacheSyncTask reads it from its background thread as
     * well as from the UI thread.
     */
    private AudioCacheService audioCacheService;
    /**
     * Like the other receivers, null means unregistered; onStart and onStop toggle it in step with
     * the local broadcast manager.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate; all three receivers are registered on it, so they see only broadcasts
     * sent through LocalBroadcastManager inside this process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The most recently started cache reconciliation; refreshList and cacheConnection both start a
     * new one, and onStop cancels the one held here.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog for dialog 2; onPrepareDialog fills its fields and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is saved and restored across recreation,
     * reapplied by a posted scrollTo in onPrepareDialog, and reset to 0 whenever fresh info is
     * shown.
     */
    int trackInfoScrollY;

    /**
     * The values that dialog 2 displays; for artist, album, year, stream stats and description, a
     * null or empty value hides the heading, divider and text of that section.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist;
    String trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 is up; a non-null value
     * restored in onCreate marks a lookup as pending.
     */
    AudioItem gettingTrackInfo;
    /**
     * Holds the running StreamInfoTask, MetadataLoader or FileInfoTask; cancelling dialog 3 and
     * onDestroy cancel it, and the result callbacks clear it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last stream whose info lookup failed with one of the two errors listed in
     * onError; isNewTrackInfo skips a new lookup for it. Declared volatile, so a write made from
     * the task callback is seen by later reads on the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resource arrays describe a list that must be expanded. It selects
     * loading through the playlist manager instead of building the list in place, and it gates the
     * save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * When true, refreshList or the service connection starts track 0 once the list and the
     * service are both present; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action whose action view is expanded while the playlist is expanding; null
     * before the menu exists or when the refresh item was removed from it.
     */
    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady remembers a showRefreshItem call that came before the menu existed,
     * so onCreateOptionsMenu can replay it; needRefreshAction decides whether the refresh item
     * stays in the menu at all.
     */
    private boolean startProgressWhenReady, needRefreshAction;
    /**
     * True while dialog 2 is open; its OK and cancel handlers clear it, and onSaveInstanceState
     * stores it so a recreated activity knows info was on screen.
     */
    boolean showingTrackInfo;

    /**
     * The list shown by the adapter. On service connect it may be replaced by the service's own
     * Playlist object, after which mode changes made here also affect the service's copy.
     */
    private Playlist playlist;
    private CacheSession cacheBinding;

    /**
     * Found lazily by resetProgress; while it is null, progressUpdater updates only the time text.
     * onStop sets it back to null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Found lazily by setTitleText. playTrack and onStop set it to null, and refreshPlaybackUi
     * rewrites the title only while it is null.
     */
    private TextView titleView;

    /**
     * Looked up in onCreate and again lazily by updatePlayPauseButtons; play and pause are shown
     * as a pair, exactly one of them visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means not chosen yet; onCreate replaces it with StationNames.getDefaultIndex, and the
     * share actions pass it to StationNames.getName for their fallback text.
     */
    int themeColor = -1;
    /**
     * -1 in both means no permission flow is in progress. The code is 1, 2 or 3 for ringtone,
     * notification or alarm, and the argument is the playlist position; they are set when a flow
     * starts and cleared when it ends or is refused.
     */
    private int pendingRequestCode = -1, pendingRequestArg = -1;
    /**
     * Re-read from PodcastPreferences at each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * A single reused toast, so quick successive mode toggles replace the text shown instead of
     * queueing separate toasts.
     */
    private Toast toast = null;

    /**
     * Colour filter for the play, pause and stop icons and text colour of the title and time; this
     * starting value holds until applyToolbarColors replaces it in onCreate.
     */
    private int toolbarTint = 0xdfffffff;
    private int toolbarTintDark = 0xdfffffff;
    /**
     * serviceBinding is set when bindService is issued and serviceBound when the connection
     * arrives; onStart binds only when both are false, and onStop resets both after unbinding.
     */
    private boolean serviceBound = false, serviceBinding = false;
    /**
     * All three default to false, so the context menu leaves out the ringtone, notification and
     * alarm entries, and onContextItemSelected ignores groups 1 to 3.
     */
    private boolean ringtoneEnabled = false, notificationEnabled = false, alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with an icon; otherwise
     * the item is removed.
     */
    private boolean showShareAction = true;
    /**
     * Blink phase for the time text, flipped on each progressBlinker tick.
     */
    private boolean textVisible = false;
    /**
     * Created during construction, so it posts to the thread that built the activity; the
     * track-info code uses it to change dialogs from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;
    /**
     * Track to start automatically, read from the AutoPlayTrack extra only on a fresh creation; -1
     * means none. refreshList or the service connection consumes it once.
     */
    private int autoPlayTrack = -1;

    /**
     * Registered in onStart for SetRingtoneService's success and error results; neither branch
     * changes the UI.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                //  The ringtone was saved successfully.
            } else if ("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's results: LOADED and EXPANDED install the list, NOT_LOADED
     * triggers an expansion, SAVED needs nothing, and ERROR may stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @SuppressWarnings(value={"SuspiciousMethodCalls"})
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean changed;
            String action = intent.getAction();
            if ("com.dorvavia.Disco.Radio.Radio165046.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                changed = false;
                // A local copy of the service reference, so the null check and the later
                // setPlaylist call use the same object.
                AudioService audioService = Radio165046.this.audioService;
                if (audioService != null) {
                    Playlist activityPlaylist = Radio165046.this.playlist;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // changed becomes true only when the service has no list or already holds the
                    // same playlist as the activity; only then is the service switched to the
                    // newly loaded object below, so a different list the service is playing is
                    // left alone.
                    if ((servicePlaylist == null) || servicePlaylist.isSamePlaylist(activityPlaylist)) {
                        changed = true;
                    }
                }

                // Keep the repeat mode of the list being replaced (OFF without one) and apply the
                // current playlist mode.
                Playlist.RepeatMode newRepeat = (Radio165046.this.playlist != null) ?
                    Radio165046.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Reads the saved shuffle preference first and falls back to the current list's or
                // the service's mode, so the user's last choice survives the swap.
                Playlist.ShuffleMode newMode = Radio165046.this.getPlaylistMode();

                // Set the local playlist to the loaded list.
                Playlist loadedPlaylist = Radio165046_PlaylistManager.getLoadedPlaylist();
                // When the manager has parked no list, this broadcast changes nothing.
                if (loadedPlaylist != null) {
                    Radio165046.this.playlist = loadedPlaylist;
                    Radio165046.this.playlist.repeatMode = newRepeat;
                    Radio165046.this.playlist.shuffleMode = newMode;

                    // Sync the loaded playlist with the service.
                    Radio165046.this.syncWithService(Radio165046.this.playlist);

                    // Update the list.
                    Radio165046.this.refreshList();

                    // Save the loaded playlist.
                    Radio165046.this.savePlaylist();

                    // If we loaded a different playlist than the service had, use it.
                    if (changed && (audioService != null))
                    {
                        audioService.setPlaylist(Radio165046.this.playlist);
                        audioService.playerType = 3;
                    }

                    // Update the playback status.
                    Radio165046.this.refreshPlaybackUi();
                    // refreshPlaybackUi updates only buttons and time, so a paused track on this
                    // list needs the blinker restarted here.
                    if ((audioService != null) && Radio165046.this.isPlayingThisPlaylist() &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        if (Radio165046.this.progressBlinker != null) {
                            Radio165046.this.progressBlinker.start();
                        }
                    }
                }
            } else if ("com.dorvavia.Disco.Radio.Radio165046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the list. After expanding, it will be saved.
                Radio165046.this.expandPlaylist();
            } else if ("com.dorvavia.Disco.Radio.Radio165046.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same install sequence as PLAYLIST_LOADED, except that the list is not saved
                // here, because the expand request already asked the manager to save after
                // expanding.
                changed = false;
                AudioService audioService = Radio165046.this.audioService;
                if (audioService != null) {
                    Playlist activityPlaylist = Radio165046.this.playlist;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) || servicePlaylist.isSamePlaylist(activityPlaylist)) {
                        changed = true;
                    }
                }

                Playlist.RepeatMode newRepeat = (Radio165046.this.playlist != null) ?
                    Radio165046.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newMode = Radio165046.this.getPlaylistMode();

                // Set the local playlist to the expanded list.
                Playlist expandedPlaylist = Radio165046_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    Radio165046.this.playlist = expandedPlaylist;
                    Radio165046.this.playlist.repeatMode = newRepeat;
                    Radio165046.this.playlist.shuffleMode = newMode;

                    // Sync the loaded playlist with the service.
                    Radio165046.this.syncWithService(Radio165046.this.playlist);

                    // Update the list.
                    Radio165046.this.refreshList();

                    // If we loaded a different playlist than the service had, use it.
                    if (changed && (audioService != null))
                    {
                        audioService.setPlaylist(Radio165046.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs whether or not a list arrived, so the spinner stops after any completed
                // expansion.
                Radio165046.this.hideRefreshItem();
            } else if ("com.dorvavia.Disco.Radio.Radio165046.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // The playlist was saved; nothing to do.
            } else if ("com.dorvavia.Disco.Radio.Radio165046.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; Enum.valueOf throws for a name
                // it does not know.
                String status = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        // Only an expansion error stops the spinner, since only expansion shows
                        // it.
                        case ERROR_EXPANDING:
                            Radio165046.this.hideRefreshItem();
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
        }
    }

    /**
     * Applies AudioService broadcasts to the controls; each STATE_CHANGED also rebinds every list
     * row so the row states follow playback.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every broadcast is ignored while the service is absent or playing another list, so
            // another screen's playback never overwrites these controls.
            if (!Radio165046.this.isPlayingThisPlaylist()) {
                return;
            }

            if ("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold a PlaybackState name; Enum.valueOf throws for a
                // missing or unknown one.
                String state = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.STATE");
                intent.getIntExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is starting: show its text, show pause, stop any blink and reset
                    // the progress to zero.
                    case Preparing:
                        if (Radio165046.this.audioService != null) {
                            Radio165046.this.setTitleText(Radio165046.this.audioService.getNowPlayingText());
                        }
                        Radio165046.this.updatePlayPauseButtons(true);
                        Radio165046.this.stopBlinking();
                        if (Radio165046.this.seekBar != null) {
                            Radio165046.this.seekBar.setProgress(0);
                        }
                        Radio165046.this.setTimeText("0:00");
                        break;

                    // The title is blanked unless it is the no_track text; for example "Listening
                    // to Song" becomes "", while the no_track text or a null status stays as it
                    // is.
                    case Stopped:
                        Radio165046.this.resetProgress();
                        Radio165046.this.updatePlayPauseButtons(false);
                        Radio165046.this.stopBlinking();
                        if ((Radio165046.this.statusText != null) &&
                            !Radio165046.this.statusText.equals(Radio165046.this.getString(R.string.no_track))) {
                            Radio165046.this.setTitleText("");
                        }
                        break;

                    // refreshPlaybackUi also restarts the one-second progress updater while the
                    // service is playing.
                    case Playing:
                        Radio165046.this.refreshPlaybackUi();
                        Radio165046.this.updatePlayPauseButtons(true);
                        Radio165046.this.stopBlinking();
                        break;

                    // A paused track blinks its time text until another state arrives and
                    // stopBlinking ends it.
                    case Paused:
                        Radio165046.this.updatePlayPauseButtons(false);
                        if (Radio165046.this.progressBlinker != null) {
                            Radio165046.this.progressBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = Radio165046.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED".equals(action)) {
                // The position defaults to 0 when the extra is missing and is used directly as
                // seek bar progress and as the input to TimeFormatter.format.
                int position = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
                if (Radio165046.this.seekBar != null) {
                    Radio165046.this.seekBar.setProgress(position);
                }
                Radio165046.this.setTimeText(TimeFormatter.format(position));
            } else if ("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT");
                // A non-empty text is shown unless the service is stopped and the title was
                // already blanked; an empty or null text shows no_track instead.
                if ((text != null) && (text.length() != 0)) {
                    // Keep the title cleared while stopped.
                    if ((Radio165046.this.audioService != null) &&
                        (Radio165046.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                        (Radio165046.this.statusText != null) &&
                        !Radio165046.this.statusText.equals(Radio165046.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Radio165046.this.getString(R.string.no_track);
                }
                Radio165046.this.setTitleText(text);
            } else if ("com.dorvavia.Disco.Radio.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged.
                String message = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE");
                if (message != null) {
                    Radio165046.this.setTitleText(message);
                }
            }
        }
    }

    /**
     * Reconciles each playlist item with its cache entry on a background thread: pinned items
     * whose file is gone are unpinned, downloaded items are pinned or reset to NONE, queued items
     * are downloaded when the network allows, and live statuses follow the service. It returns
     * whether anything changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute(); both places that start the task assign it first.
         */
        Radio165046 activity;
        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Fields are read once, so the whole pass works on one list and one service even if
            // the activity swaps them meanwhile.
            Playlist playlist = activity.playlist;
            AudioService svc = activity.audioService;
            boolean changed = false;

            // Nothing is done without both a list and a connected cache service; the result is
            // then false.
            if ((playlist != null) && (activity.audioCacheService != null))
            {
                // Queued items are downloaded in this pass only when
                // NetworkState.isDownloadAllowed returns true.
                boolean onWifi = NetworkState.isDownloadAllowed();

                // With a service present the pass also fixes PLAYING, STREAMING and PAUSED marks;
                // without one it only checks pins and downloads.
                if (svc != null)
                {
                    // Check each item in the playlist with the cache.
                    // When another list is playing, item is the empty item and currentlyPlaying
                    // stays false for every entry, so no entry is given a live status.
                    boolean playing = playlist.isSamePlaylist(svc.getPlaylist());
                    AudioItem item = (playing ? svc.getCurrentItem() : AudioItem.empty());
                    int count = playlist.size();
                    // isCancelled is checked before each item, so the cancel(true) issued in
                    // onStop ends the loop early and the partial result is dropped.
                    for (int ix = 0; ix < count; ++ix)
                    {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem current = playlist.getItem(ix);
                        if (current != null)
                        {
                            String key = current.uri;
                            // True only for the entry the service is on now, compared with
                            // isSameAs against the service's current item.
                            boolean currentlyPlaying = playing && current.isSameAs(item);

                            // If the item is in the cache,
                            if (activity.audioCacheService.contains(key))
                            {
                                CacheItem cached = activity.audioCacheService.getItem(key);

                                // If it's supposed to be pinned,
                                if (cached.cached)
                                {
                                    // If it isn't actually available locally,
                                    boolean available = ((activity.audioCacheService != null) &&
                                        (cached.fileName != null) && (cached.fileName.length() > 0) && new File(activity.audioCacheService.getFilePath(cached.fileName)).exists());
                                    if (!available) {
                                        // Unflag it.
                                        activity.audioCacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean available = ((activity.audioCacheService != null) &&
                                        (cached.fileName != null) && (cached.fileName.length() > 0) && new File(activity.audioCacheService.getFilePath(cached.fileName)).exists());
                                    if (available) {
                                        // Flag it as available offline.
                                        activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        // The item must have been deleted from the cache.
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // If it is queued and we are on Wi-Fi,
                                CacheItem.CacheState status = cached.state;
                                // Only entries that are downloadable and not live streams are
                                // started, and only when the network check above allowed it.
                                if (onWifi && (status == CacheItem.CacheState.QUEUED)) {
                                    // Download it now.
                                    if (current.isDownloadable() && !current.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(current.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING) ||
                                    (status == CacheItem.CacheState.STREAMING)) {
                                    // If it isn't the item currently playing,
                                    if (!playing || !currentlyPlaying) {
                                        // Tell the UI to display Stopped.
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // If it is the current item,
                            if (playing && currentlyPlaying)
                            {
                                if (svc.isPlaying()) {
                                    if (svc.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (svc.isPaused()) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Check each item in the playlist with the cache.
                    int count = playlist.size();
                    for (int ix = 0; ix < count; ++ix)
                    {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem current = playlist.getItem(ix);
                        if (current != null)
                        {
                            String key = current.uri;

                            // If the item is in the cache,
                            if (activity.audioCacheService.contains(key))
                            {
                                CacheItem cached = activity.audioCacheService.getItem(key);

                                // If it's supposed to be pinned,
                                if (cached.cached)
                                {
                                    // If it isn't actually available locally,
                                    boolean available = ((activity.audioCacheService != null) &&
                                        (cached.fileName != null) && (cached.fileName.length() > 0) && new File(activity.audioCacheService.getFilePath(cached.fileName)).exists());
                                    if (!available) {
                                        // Unflag it.
                                        activity.audioCacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean available = ((activity.audioCacheService != null) &&
                                        (cached.fileName != null) && (cached.fileName.length() > 0) && new File(activity.audioCacheService.getFilePath(cached.fileName)).exists());
                                    if (available) {
                                        // Flag it as available offline.
                                        activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        // The item must have been deleted from the cache.
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // Boxed for the untyped AsyncTask; onPostExecute casts it back.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean value = (Boolean)result;
            // Runs on the UI thread and redraws rows only when the pass changed something and was
            // not cancelled.
            if (!isCancelled() && value && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each tick flips the time text between visible and invisible, using textVisible as the phase;
     * stopBlinking stops the timer and leaves the text visible.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run()
        {
            if (Radio165046.this.currentTimeView != null) {
                Radio165046.this.currentTimeView.setVisibility(
                    (Radio165046.this.textVisible ?
                        View.VISIBLE : View.INVISIBLE));
                Radio165046.this.textVisible = !Radio165046.this.textVisible;
            }
        }
    });

    /**
     * Shows the service position on the seek bar and time text and posts itself again after 1000
     * ms while the service is playing; once playback stops it is not posted again. A position of
     * -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run()
        {
            final AudioService service = Radio165046.this.audioService;
            if (service != null)
            {
                if (Radio165046.this.seekBar != null) {
                    int position = service.getCurrentPosition();
                    if (position != -1) {
                        Radio165046.this.seekBar.setProgress(position);
                        String text = TimeFormatter.format(position);
                        Radio165046.this.setTimeText(text);
                    } else {
                        Radio165046.this.seekBar.setProgress(position);
                        String text = "0:00";
                        Radio165046.this.setTimeText(text);
                    }

                    if (service.isPlaying()) {
                        // The next tick is posted on whichever view is present, the seek bar when
                        // there is one and the time text otherwise.
                        Radio165046.this.seekBar.postDelayed(Radio165046.this.progressUpdater, 1000);
                    }
                } else {
                    int position = service.getCurrentPosition();
                    if (position != -1) {
                        String text = TimeFormatter.format(position);
                        Radio165046.this.setTimeText(text);
                    } else {
                        String text = "0:00";
                        Radio165046.this.setTimeText(text);
                    }
                    if (service.isPlaying()) {
                        Radio165046.this.currentTimeView.postDelayed(Radio165046.this.progressUpdater, 1000);
                    }
                }
            }
        }
    }

    ;

    /**
     * Builds the "listening to" text for an item. With a title, album, artist and year follow in
     * brackets in that order, separated by commas, and a shareable URI is appended: title "Song",
     * no album, artist "Band", year "2001" gives "Song (Band, 2001)". Without a title the URI is
     * used, or "" when that is empty too, and a null item also gives "".
     */
    private String nowPlayingText(AudioItem item)
    {
        String suffix = "";
        if (item != null)
        {
            suffix = item.title;
            if ((suffix != null) && (suffix.length() > 0))
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasAlbum || hasArtist || hasYear) {
                    suffix += " (";
                    if (hasAlbum) {
                        suffix += album;
                        if (hasArtist) {
                            suffix += ", " + artist;
                        }
                        if (hasYear) {
                            suffix += ", " + year;
                        }
                    } else if (hasArtist) {
                        suffix += artist;
                        if (hasYear) {
                            suffix += ", " + year;
                        }
                    } else if (hasYear) {
                        suffix += year;
                    }
                    suffix += ")";
                }

                // The URI is appended after a space only when the item reports a shareable URI.
                if (item.hasShareableUri()) {
                    if (suffix.length() > 0) {
                        suffix += " ";
                    }
                    suffix += item.uri;
                }
            } else {
                String fixedText = item.uri;
                if ((fixedText != null) && (fixedText.length() > 0)) {
                    suffix = item.uri;
                } else {
                    suffix = "";
                }
            }
        }

        // The suffix is the argument of the listening_to format string.
        return getString(R.string.listening_to, suffix);
    }

    @Override  // com.dorvavia.Disco.Radio.AudioListAdapter.ItemClickListener
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id selects the action and its item id carries the playlist position,
     * which onContextItemSelected reads back with getItemId; an invalid position leaves the menu
     * empty.
     */
    @Override  // com.dorvavia.Disco.Radio.AudioListAdapter.ContextMenuListener
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 opens the track info lookup; it is offered only when the item could be read.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, checked by hasTelephony.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override  // com.dorvavia.Disco.Radio.AndromoActivity
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio165046_activity_title);
    }

    @Override  // com.dorvavia.Disco.Radio.AndromoActivity
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override  // com.dorvavia.Disco.Radio.AndromoActivity
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The parent class names come from the activity_000_classes array resource.
     */
    @Override  // com.dorvavia.Disco.Radio.AndromoActivity
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override  // com.dorvavia.Disco.Radio.AndromoActivity
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override  // com.dorvavia.Disco.Radio.AndromoActivity
    protected boolean isParentReachable() {
        // Delegates to the shared checker with this activity and the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override // com.dorvavia.Disco.Radio.AndromoActivity
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Request 50 is the write-settings screen opened by writeSettingsPermissionRequest. If
            // the permission is now granted, the parked request continues to the
            // storage-permission step; otherwise it is dropped.
            case 50: // write settings permission screen
                if (canWriteSettings()) {
                    // Both values must be set, that is not -1, for the parked request to continue.
                    if ((this.pendingRequestCode != -1) && (this.pendingRequestArg != -1)) {
                        this.savePermissionRequest(this.pendingRequestCode, this.pendingRequestArg);
                    }
                } else {
                    this.pendingRequestCode = -1;
                    this.pendingRequestArg = -1;
                }
                break;
        }

        // super is called for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int viewId = view.getId();
            // Play hands this list to the service and starts it at the list's current index, or 0
            // without a list; nothing happens while the service is not bound.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // The intent is addressed to the bound service's own class, so the command
                    // reaches the instance already bound.
                    Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // While the service plays this list, previous and next go to the service;
                // otherwise only the local cursor moves and the rows are redrawn, with no playback
                // started.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio165046.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio165046.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the button toggles
                // between the two modes.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(
                            Playlist.ShuffleMode.SHUFFLE,
                        this.getString(R.string.audio_shuffle_is_on));
                } else {
                        this.setPlaylistMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no list or no
                // mode the cycle starts from OFF.
                Playlist.RepeatMode nextMode = ((playlist != null) && (playlist.repeatMode != null)) ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (nextMode) {
                    case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                this.getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                this.getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF,
                                this.getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the playlist position set by onCreateItemContextMenu; -1 means the item
        // carries no position, and super handles it.
        int id = item.getItemId();
        if (id != -1)
        {
            int groupId = item.getGroupId();
            switch (groupId)
            {
                // Groups 1 to 3 need the system write-settings permission; when it is held they go
                // straight to the storage-permission step, otherwise the user is first asked for
                // write settings.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            savePermissionRequest(1, id);
                        } else {
                            writeSettingsPermissionRequest(1, id);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            savePermissionRequest(2, id);
                        } else {
                            writeSettingsPermissionRequest(2, id);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            savePermissionRequest(3, id);
                        } else {
                            writeSettingsPermissionRequest(3, id);
                        }
                    }
                    break;

                // Shares the selected row's text through an ACTION_SEND chooser; a missing list or
                // item only shows a toast.
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        int errorMessage = 0;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String textToShare = nowPlayingText(audioItem);
                                // The fallback names the station through StationNames and
                                // themeColor.
                                if (textToShare.length() == 0) {
                                    textToShare =
                                        getString(R.string.listening_to,
                                            StationNames.getName(this, themeColor));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", textToShare);
                            } else {
                                errorMessage = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            errorMessage = R.string.error_no_playlist;
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:
                    // Show a dialog with track info.
                    if (playlist != null) {
                        AudioItem pendingInfoItem = playlist.getItem(id);
                        if (pendingInfoItem != null) {
                            if (pendingInfoItem.type.isLiveStream()) {
                                gettingTrackInfo = pendingInfoItem;
                                showDialog(3);
                            } else {
                                gettingTrackInfo = pendingInfoItem;
                                showDialog(3);
                            }
                        }
                    }
                    break;

                // Builds a play intent for this row, with the track index, the playlist id, the
                // manager's action prefix, the title and a load intent for the saved list, and
                // passes it as a PendingIntent along with the download request.
                case 11: {
                    // Download the item to the cache and start playing it.
                    if (playlist != null) {
                        AudioItem current = playlist.getItem(id);
                        if ((current != null) && current.isDownloadable() && !current.type.isLiveStream()) {
                            // A fresh request code from IdGenerator keeps this PendingIntent
                            // distinct, because intents that differ only in extras would otherwise
                            // match an existing PendingIntent.
                            int randomId = IdGenerator.next();
                            Playlist copiedPlaylist = playlist;
                            String itemTitle = current.title;
                            Intent serviceIntent =
                                new Intent("com.dorvavia.Disco.Radio.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", id);
                            serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
                            if (copiedPlaylist != null) {
                                serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_ID",
                                    copiedPlaylist.id);
                            }
                            serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio165046_PlaylistManager.getActionPrefix());
                            if (itemTitle != null) {
                                if (!itemTitle.isEmpty()) {
                                    serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.TITLE", itemTitle);
                                }
                            }
                            // The load intent for the saved playlist file is wrapped as well,
                            // under its own request code.
                            Intent requestIntent =
                                Radio165046_PlaylistManager.createLoadIntent(this, "Radio165046_playlist.json");
                            serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), requestIntent, 0));
                            PendingIntent pending = PendingIntent.getService(this, randomId, serviceIntent, 0);

                            if (pending != null) {
                                // A connected cache service takes the request directly; otherwise
                                // a DOWNLOAD intent carrying the same PendingIntent is sent to
                                // AudioCacheService.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(current.uri, false, true, pending);
                                } else {
                                    Intent intent = new Intent(
                                        "com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                    intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", current.uri);
                                    intent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT", pending);
                                    this.startService(intent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Radio165046.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // Queues the download without autoplay, either directly or through a DOWNLOAD
                // intent when the cache service is not connected.
                case 12: {
                    // Make the item available for offline use.
                    if (playlist != null) {
                        AudioItem current = playlist.getItem(id);
                        if ((current != null) && current.isDownloadable() && !current.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(current.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", current.uri);
                                intent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                }

                case 13: {
                    // Cancel an item download.
                    if ((this.playlist != null) && (this.audioCacheService != null)) {
                        AudioItem current = this.playlist.getItem(id);
                        if (current != null) {
                            this.audioCacheService.cancelDownload(current.uri);
                        }
                    }
                    break;
                }

                // Both groups start the given row through playTrack.
                case 14: // start playing an item
                case 15: // play an item that is not the current item
                    playTrack(id);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: {
                    // Pause the current item.
                    boolean pause = false;
                    // Pause is sent only when the service holds this same list and the row is the
                    // current index; any other row is ignored.
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(id)) {
                                    pause = true;
                                }
                            }
                        }
                    }
                    if (pause) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlayOnLoad(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case 17: {
                    // Stop the current item.
                    boolean stop = false;
                    // The same check as pause: only the current row of the list the service holds
                    // can be stopped.
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(id)) {
                                    stop = true;
                                }
                            }
                        }
                    }

                    if (stop) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlayOnLoad(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case 18: {
                    // Evict the item from the cache, stopping it if it is the current track.
                    if ((audioService != null) && (playlist != null)) {
                        boolean evicted = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlayOnLoad(false);
                            this.audioService.replay();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getUri(id), 0);
                            }
                            evicted = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(id), 0);
                            evicted = true;
                        }

                        if (evicted) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case 19: {
                    // Delete an item from the cache.
                    if (this.playlist != null) {
                        AudioItem current = this.playlist.getItem(id);
                        if (current != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteItem(current.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.dorvavia.Disco.Radio.AudioCache.action.DELETE",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", current.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                }

                default:
                    // Unknown groups fall through to super and return its answer, while handled
                    // groups return true even when no action ran.
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Builds the controls and the list, restores saved state, then either asks the manager to
        // load an expandable list or builds a fixed one from resources; the order matters because
        // the restored flags decide the maximum age passed to loadPlaylist.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio165046_activity_title);

        // Inflate the music controls.
        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1, View.NO_ID, lets the inflated controls keep the id from their
            // own layout.
            controlsStub.setInflatedId(-1);
            // If inflating yields no view, the stub is hidden.
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(android.view.View.GONE);
            }
        }

        // Hook up the play button.
        if (playButton == null) {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Hook up the pause button.
        if (pauseButton == null) {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Hook up the stop button.
        if (stopButton == null) {
            stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Set up the list.
        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list size does not change the RecyclerView's own size, so adapter changes do not
        // relayout its parent.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(this.layoutManager);

        // Only the unset value -1 is replaced with the default index.
        if (themeColor == -1) {
            themeColor = StationNames.getDefaultIndex(this);
        }
        boolean trackInfoPending = false;

        if (savedInstanceState != null) {
            // A track info dialog that was showing, or a lookup that was running, marks track info
            // as pending.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfo != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // setTitleText also writes statusText back, so the restored text and the field stay
            // equal.
            if (this.statusText != null) {
                setTitleText(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Auto-play is read only on a fresh start, so a rotation does not restart the requested
        // track.
        if ((intent != null) && (savedInstanceState == null)) {
            autoPlayTrack =
                intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is not already loading, expandability is checked from the track types
        // and files arrays.
        if (!Radio165046_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Radio165046_track_types,
                    R.array.Radio165046_track_files);
            if (playlistExpandable) {
                // Show the refresh item and load the list in the background.
                needRefreshAction = true;
                // The maximum age is 0 while track info is pending and 86400000 ms, 24 hours,
                // otherwise; the refresh action is kept in the menu for expandable lists.
                this.loadPlaylist((trackInfoPending || showingTrackInfo ? 0 : 86400000));
            } else {
                // A fixed list is built in place from the resource arrays and shown at once, with
                // no trip through the manager.
                Playlist result = null;
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio165046/radio_playlist_404187_432666_165046";
                expander = expander.fromResources(this,
                    R.array.Radio165046_track_files,
                    R.array.Radio165046_track_titles,
                    R.array.Radio165046_track_descriptions,
                    R.array.Radio165046_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as the playlist id, the same id expandPlaylist uses.
                expander.id = getClass().getName();
                result = expander.build();
                playlist = result;
                refreshList();
            }
        } else {
            // With a load already running, the flags are recomputed only on a fresh start; a
            // recreated activity keeps the values it restored above.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio165046_track_types,
                        R.array.Radio165046_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the spinner, or defers it until the menu exists, while an expansion is
            // running.
            if (Radio165046_PlaylistManager.isExpanding(this)) {
                // Show the spinner.
                showRefreshItem();
            }
        }

        // The hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
            (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the tint from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            // Dialog 2 shows track info; its view is kept in trackInfoView so onPrepareDialog can
            // fill it on every showing.
            case 2:
                // Show the Track Info Dialog.
                this.trackInfoView =
                    LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                    setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Dismissing by OK or by cancel both clear showingTrackInfo, so the
                            // dialog is no longer saved as showing.
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }).
                    create();
                break;

            case 3:
            {
                // Show the Getting Track Info Dialog.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the running lookup and removes dialog 3 so the next showing
                // builds a fresh one; this happens only while a task exists.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The inner null check repeats the outer one; the item ends up pinned with the share icon.
        if (this.showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // With needRefreshAction the refresh item is kept and a deferred spinner request is
        // replayed now; otherwise it is removed and refreshMenuItem is cleared.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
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
        AdManager.loadContentAd(this,
            (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any track info lookup and drops the service reference; the services themselves
        // are unbound in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The scroll position and current track are saved before the list is rebuilt by
                // expansion.
                savePlayerState();
                this.expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_all:
                // Repeat items need a list; without one they are left unhandled and super sees
                // them.
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.share:
                String textToShare = "";
                // A track known to the service is preferred: its now-playing text, unless empty or
                // no_track, plus its URI when shareable. Without one, the local list's current
                // item is used, and last the station name.
                if ((audioService != null) && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                        !nowPlaying.equals(getString(R.string.no_track))) {
                        textToShare =
                            getString(R.string.listening_to,
                                nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasShareableUri()) {
                        if (textToShare.length() > 0) {
                            textToShare += " ";
                        }
                        textToShare += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    textToShare = nowPlayingText(currentItem);
                }

                if (textToShare.length() == 0) {
                    textToShare =
                        getString(R.string.listening_to,
                            StationNames.getName(this, themeColor));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", textToShare);
                startActivity(intent);
                break;

            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode sequentialMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(sequentialMode, null);
                // Both shuffle items apply the mode but stay unhandled, so super also receives
                // them.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            default:
                handled = false;
                break;
        }

        // super runs only for items not handled above.
        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Each pause saves the list scroll position and the list's playback state and current
        // track.
        savePlayerState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 fills each section from the trackInfo fields and hides empty ones; dialog 3
        // starts the lookup for gettingTrackInfo.
        switch (id) {
            case 2:
                if (this.showingTrackInfo && (this.trackInfoView != null)) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title shows the track_has_no_title text instead.
                        String setTitle = ((this.trackInfoTitle != null) &&
                            (this.trackInfoTitle.length() > 0)) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title);
                        titleText.setText(setTitle);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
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
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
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
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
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

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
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
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // The scroll is posted so that it runs after the new description
                                // has been laid out; scrolling at once could be clamped to the old
                                // content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Radio165046.this.trackInfoScrollY);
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

            case 3:
            {
                // A live stream uses StreamInfoTask unless its URL last failed; an asset uses
                // MetadataLoader on an asset file descriptor; any other item uses FileInfoTask on
                // its URI.
                final AudioItem itemToCheck = gettingTrackInfo;
                if (itemToCheck != null)
                {
                    if (itemToCheck.type.isLiveStream()) {
                        // Get the stream info.
                        if (isNewTrackInfo(itemToCheck.uri)) {
                            this.gettingTrackInfo = itemToCheck;
                            StreamInfoTask.ResultListener callback = new StreamInfoTask.ResultListener() {
                                public final void onResult(StreamInfo info) {
                                    showTrackInfo(itemToCheck, info);
                                }

                                public final void onError(String url, int error) {
                                    // Only the addresses of errors -3 and -1 are kept, so that
                                    // stream is not asked again.
                                    if (error == StreamInfoTask.ERROR_NO_SERVER || error == StreamInfoTask.ERROR_NOT_STATS_PAGE) {
                                        // The stream stays unqueried until a different URL fails,
                                        // because only one bad URL is remembered.
                                        lastBadHtml = url;
                                    }
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(callback);
                            this.trackInfoTask = task;
                            task.execute(new String[] { itemToCheck.uri });
                        } else {
                            // We already know that the last attempt was a bad URI.
                            showTrackInfo(itemToCheck, StreamInfo.empty());
                        }
                    } else {
                        // Get the file metadata.
                        this.gettingTrackInfo = itemToCheck;
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            public final void onTrackInfo(TrackInfo info)
                            {
                                showFileInfo(itemToCheck, info);
                            }
                        };
                        if (itemToCheck.isAsset()) {
                            MetadataLoader loader = new MetadataLoader(callback);
                            this.trackInfoTask = loader;
                            try {
                                String path = itemToCheck.uri;
                                // A non-empty list folder is joined to the URI: folder "music" and
                                // URI "a.mp3" give "music/a.mp3".
                                String folder = (this.playlist != null) ? this.playlist.folder : null;
                                if ((folder != null) && !"".equals(folder))
                                {
                                    path = folder + "/" + path;
                                }
                                loader.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                {
                                    Handler h = handler;
                                    if (h != null) {
                                        h.post(new Runnable() {
                                            public final void run() {
                                                removeDialog(3);

                                                if (itemToCheck != null) {
                                                    trackInfoTitle = itemToCheck.title;
                                                }
                                                trackInfoDescription = "";
                                                showingTrackInfo = true;
                                                trackInfoScrollY = 0;
                                                showDialog(2);
                                            }
                                        });
                                    }
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(callback);
                            this.trackInfoTask = task;
                            task.execute(new String[] { itemToCheck.uri });
                        }
                    }
                } else {
                    // With no item to look up, the empty progress dialog is removed in a posted
                    // step.
                    Handler h = handler;
                    if (h != null) {
                        h.post(new Runnable() {
                            @Override
                            public final void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 are the ringtone, notification and alarm requests made by
        // savePermissionRequest; on a grant the parked position is retried with the matching
        // RingtoneManager type.
        switch (requestCode)
        {
            case 1: // set ringtone
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // granted: try again
                    setRingtoneFor(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2: // set notification sound
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneFor(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3: // set alarm sound
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneFor(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The parked request is cleared after every result, granted or not, including codes handed
        // to super.
        pendingRequestCode = -1;
        this.pendingRequestArg = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // For expandable lists, ads are refreshed and the manager's state is reconciled: EXPANDED
        // starts a new expansion, SAVED reloads the file with a maximum age of 86400000 ms, and
        // other states do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio165046_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The flag stays true until the next onPause.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Every value saved here is read back under the same keys in onCreate.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is measured and saved only while dialog 2 shows and its view exists.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY",
                    trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The player type is re-read on each start.
        streamType = PodcastPreferences.getPlayerType(this);

        // Binding is skipped while a bind is already in flight or done, so a repeated start never
        // binds twice.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // Connect to a background audio service.
            Intent intent = new Intent("com.dorvavia.Disco.Radio.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running; audioConnection receives
            // it once connected.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound again only while no connection has arrived yet.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create a receiver to update the UI.
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            // Register the broadcast receiver.
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Create a receiver to display the status of ringtone set requests.
        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            // Register the broadcast receiver.
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Create a receiver to listen for playlist expander updates.
        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.dorvavia.Disco.Radio.Radio165046.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio165046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio165046.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio165046.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio165046.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            // Register the broadcast receiver.
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Updates the controls now in case the service is already bound.
        this.refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The list is saved only when it is expandable and the manager is not already saving or
        // expanding.
        if (this.playlistExpandable && !Radio165046_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The reconciliation pass is cancelled so it does not outlive the cache binding released
        // below.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding resets both flags, so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The blink and the progress updates stop with the screen; audioConnection starts them
        // again on the next start.
        stopBlinking();
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Both views are cleared so they are looked up again after the next start.
        titleView = null;
        seekBar = null;

        // The spinner is collapsed and any deferred spinner request is dropped.
        this.hideRefreshItem();
    }

    @Override  // com.dorvavia.Disco.Radio.AndromoActivity
    protected void onToolbarSwatchReady(int color, int darkenedColor)
    {
        // -1 means no swatch colour; only a real colour changes the controls background, and the
        // tint is applied either way.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(darkenedColor);
    }

    @Override  // com.dorvavia.Disco.Radio.AndromoActivity
    protected void onUserLeaveHint()
    {
    }

    @Override  // com.dorvavia.Disco.Radio.AndromoActivity
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private void applyToolbarColors(int darkenedColor)
    {
        // -1 takes the tint from the text colour of a context themed with toolbar_theme; a theme
        // attribute of 0 keeps the current tint. Any other value is used as the tint directly.
        if (darkenedColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttribute(this,
                R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                darkenedColor = ThemeUtils.getTextColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme));
                toolbarTint = darkenedColor;
            }
        } else {
            this.toolbarTint = darkenedColor;
        }

        this.toolbarTintDark = toolbarTint;
        // toolbarTintDark derives from toolbarTint through the theme's accent colour, but only
        // when toolbar_theme resolves to a non-zero value.
        final int toolbarTheme = ThemeUtils.resolveThemeAttribute(this,
            R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.toolbarTintDark =
                ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.toolbarTint);
        }

        // The play, pause and stop icons get the tint as an SRC_IN colour filter, and the title
        // and time text take it as their text colour.
        ImageView iconView = (ImageView)findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView)findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.toolbarTint);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.toolbarTint);
        }

        iconView = (ImageView)findViewById(R.id.stop);
        if (iconView != null) {
            iconView.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before API 23 (M) there is no separate write-settings grant, so it counts as held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private static String analyticsEventName()
    {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only while the service is bound and holds the same playlist as the activity; most
        // UI updates and the receiver depend on this check.
        return ((audioService != null) && (playlist != null) &&
            (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    private void expandPlaylist()
    {
        // Parks a playlist built from the name, modes and id only, with no resource arrays, as the
        // manager's loaded list, then sends EXPAND with the resource array ids and the file name
        // and asks for a save afterwards; the spinner starts at once.
        Intent expanderIntent =
            new Intent("com.dorvavia.Disco.Radio.Radio165046.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(),
                Radio165046_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio165046/radio_playlist_404187_432666_165046";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio165046_PlaylistManager.setLoadedPlaylist(expander.build());
        expanderIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio165046_track_files);
        expanderIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio165046_track_titles);
        expanderIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio165046_track_descriptions);
        expanderIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio165046_track_types);
        expanderIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME",
            "Radio165046_playlist.json");
        expanderIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expanderIntent);
        showRefreshItem();
    }

    private SharedPreferences getPrefs()
    {
        // A private preferences file that holds the PLAYLIST_MODE and REPEAT_MODE choices; the
        // list scroll position lives in getPreferences instead.
        return getSharedPreferences("com.dorvavia.Disco.Radio.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        // A saved mode wins, then the list's own mode, then the service's, then SEQUENTIAL. A
        // saved name that is not a ShuffleMode constant makes valueOf throw.
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void refreshList()
    {
        if (recyclerView != null) {
            // The adapter is created once and then only given the new list, so the RecyclerView
            // keeps its adapter instance.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                    new AudioListAdapter(this,
                        this, // ItemClickListener
                        this, // ContextMenuListener
                        this.playlist,
                        R.layout.audio_list_row_radio165046));
            } else {
                AudioListAdapter adapter =
                    (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences sharedPrefs = this.getPreferences(Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                // Scrolls back to the first fully visible row saved by savePlayerState, or row 0
                // when none was saved.
                int listIndex = sharedPrefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if ((playlist != null) && (audioService != null)) {
                boolean playAfterListUpdate = false;
                // A requested track plays when the service is stopped, or when it is paused on
                // another list; paused on this list or playing leaves it alone. autoPlayTrack is
                // cleared in every case, so the request runs at most once.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylistPlaying =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        playAfterListUpdate = true;
                    } else if (audioService.isPaused()) {
                        // Only start playing when paused on another playlist.
                        playAfterListUpdate = !samePlaylistPlaying;
                    }
                    if (playAfterListUpdate) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean samePlaylistPlaying =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        playAfterListUpdate = true;
                    } else if (audioService.isPaused()) {
                        // Only start playing when paused on another playlist.
                        playAfterListUpdate = !samePlaylistPlaying;
                    }
                    if (playAfterListUpdate) {
                        playTrack(0);
                    }
                }
                // Cleared whenever both the list and the service are present, whether or not
                // playback started.
                autoPlayPending = false;
            }
            // A new reconciliation pass starts after each list refresh when the cache service is
            // connected.
            if (audioCacheService != null) {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Radio165046.this;
                cacheSyncTask.execute();
            }
        }
    }

    private void loadPlaylist(long maxAge)
    {
        Intent expanderIntent =
            new Intent("com.dorvavia.Disco.Radio.Radio165046.PlaylistManager.action.LOAD",
                null, this,
                Radio165046_PlaylistManager.class);
        expanderIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME",
            "Radio165046_playlist.json");
        // The manager receives the maximum age in milliseconds for the saved file, along with its
        // file name.
        expanderIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(expanderIntent);
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports
        // false.
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private void hideRefreshItem()
    {
        if (refreshMenuItem != null) {
            // Collapses the action view; startProgressWhenReady is cleared even without a menu
            // item, so no deferred spinner reappears.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private boolean isNewTrackInfo(String trackUri)
    {
        // False for a null URI or for the last URL whose info lookup failed; true for any other
        // URI.
        return ((trackUri != null) && !trackUri.equals(lastBadHtml));
    }

    private void refreshPlaybackUi()
    {
        // Does nothing unless the service is playing this list. The title is rewritten only while
        // titleView is null, and the progress updater is restarted while the service plays.
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();
                String displayTime;
                if (position != -1) {
                    displayTime = TimeFormatter.format(position);
                } else {
                    displayTime = "0:00";
                }
                Radio165046.this.setTimeText(displayTime);

                if (audioService.isPlaying() && (currentTimeView != null)) {
                    // Removing before posting keeps a single pending updater, so repeated calls do
                    // not speed up the ticks.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void playTrack(int index)
    {
        if (playlist != null) {
            // The local index moves even when playback cannot start below.
            playlist.setCurrentIndex(index);
        }

        RecyclerView.Adapter adapter =
            recyclerView.getAdapter();

        AudioListAdapter listAdapter = (adapter != null) ?
            (AudioListAdapter)adapter : null;

        // The item comes from the adapter; without an adapter item or a service, only the index
        // changes.
        AudioItem item = (listAdapter != null) ? listAdapter.getItem(index) : null;
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlayOnLoad(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", index);
            this.startService(intent);

            // Clearing titleView makes the following refreshPlaybackUi write the new track's
            // title.
            titleView = null;

            // If the service is not bound yet, the play intent is also used to bind it, and
            // audioConnection then updates the UI; otherwise the UI is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent,
                    audioConnection,
                    Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void savePlaylist()
    {
        // Save our playlist instance to a local JSON file.
        Intent playlistSave =
            new Intent("com.dorvavia.Disco.Radio.Radio165046.PlaylistManager.action.SAVE", null, this,
                Radio165046_PlaylistManager.class);
        playlistSave.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME",
            "Radio165046_playlist.json");
        // The list goes to the manager's static slot before the SAVE intent is sent.
        Radio165046_PlaylistManager.setLoadedPlaylist(playlist);
        startService(playlistSave);
    }

    private void savePlayerState()
    {
        if (layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1, no fully visible row, is saved as 0.
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The list's playback state name and current index are saved with the
                        // scroll row; commit writes them synchronously.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        // The mode is applied to both the local and the service list objects, which may be the
        // same instance, and persisted under PLAYLIST_MODE; a non-empty message is toasted.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = ((audioService != null) ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The service is told through its own setter, the local list's field is set directly, and
        // the choice is persisted under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void setRingtoneFor(int audioId, int ringtoneType)
    {
        // External storage must be mounted, as reported by Environment; otherwise only a toast
        // naming the ringtone type is shown.
        boolean mounted = ("mounted".equals(Environment.getExternalStorageState()));

        if (mounted)
        {
            if (playlist != null) {
                AudioItem audioItem = null;
                // An invalid position gives no item and the could-not-get-item toast.
                if (playlist.isValidIndex(audioId)) {
                    audioItem = playlist.getItem(audioId);
                }
                if (audioItem != null) {
                    // Live streams cannot become ringtones, and the plain ringtone type also needs
                    // telephony; any other case is sent to SetRingtoneService with the item, the
                    // list folder and the type.
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                            ringtoneTypeName(ringtoneType));
                        Toast.makeText(Radio165046.this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Radio165046.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Radio165046.this, SetRingtoneService.class);
                        intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Radio165046.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio165046.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (!mounted) {
            String message = getString(R.string.unable_to_set_no_external_storage,
                ringtoneTypeName(ringtoneType));
            Toast.makeText(Radio165046.this, message, Toast.LENGTH_LONG).show();
        }
    }

    private String ringtoneTypeName(int ringtoneType)
    {
        int nameId = 0;
        // Only the three RingtoneManager types used here have names; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return this.getString(nameId);
    }

    private void savePermissionRequest(int requestCode, int arg)
    {
        // The request is parked first, so the permission result handlers know which action and
        // position to retry.
        pendingRequestCode = requestCode;
        pendingRequestArg = arg;

        boolean needSavePermission = (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED);
        if (needSavePermission)
        {
            boolean showMessage = ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // When a rationale is due, a dialog explains it first; OK requests the permission with
            // the parked code, while Cancel or dismissal clears the parked request.
            if (showMessage) {
                // Show an explanation to the user *asynchronously* after which
                // the system will request the permission when the user taps OK.
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio165046.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingRequestArg = -1;
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingRequestArg = -1;
                                    break;
                            }
                        } },
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                        }
                    });
            } else {
                // No explanation needed; request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
        } else {
            // Permission has already been granted.
            switch (requestCode) {
                case 1:
                    setRingtoneFor(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFor(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFor(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    private void writeSettingsPermissionRequest(int requestCode, int arg)
    {
        // The request stays parked while the user visits the system screen, and
        // onActivityResult(50) resumes it from there.
        pendingRequestCode = requestCode;
        pendingRequestArg = arg;

        // Ask the user to allow modifying system settings.
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            // Opens the system write-settings screen for this package and waits
                            // for result code 50.
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.dorvavia.Disco.Radio"));
                            startActivityForResult(intent, 50);
                            break;
                        }

                        // Cancel and any other button clear the parked request.
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                            break;
                    }
                } },
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }
            });
    }

    private void setTimeText(String text)
    {
        // The time view is looked up on first use and whenever onStop or a layout change left the
        // field null.
        if (currentTimeView == null) {
            // Try to find the time view by its resource id.
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTitleText(String text)
    {
        // statusText is recorded even when no title view exists, so later checks and the saved
        // state still see it.
        statusText = text;
        if (titleView == null) {
            // Try to find the title view by its resource id.
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        // One listener serves both buttons; its which argument tells OK from Cancel.
        alertBuilder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(
            cancelListener).create().show();
    }

    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0)) {
            // One toast is created lazily and reused, so a newer message replaces an older one
            // instead of queueing after it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        // Clears the lookup state at once, then posts the dialog swap from 3 to 2 to the handler
        // so it runs on the handler's thread.
        trackInfoTask = null;
        gettingTrackInfo = null;
        final Handler h = handler;
        if (h != null) {
            h.post(new Runnable() {
                public final void run()
                {
                    removeDialog(3);

                    // Empty stream info is detected by reference to StreamInfo.empty(). With a
                    // song title, the dialog title is the item title, a blank line and the song:
                    // "Radio" and "Tune" give "Radio", a blank line, then "Tune".
                    if ((info != null) && (info != StreamInfo.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = ((info.getSongTitle().length() > 0) ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title);
                        {
                            String onlineStatus;
                            // A non-zero status counts as online.
                            if (info.status != 0) {
                                onlineStatus = getString(R.string.metadata_status_online);
                            } else {
                                onlineStatus = getString(R.string.metadata_status_offline);
                            }
                            String metaDataMessage =
                                onlineStatus + lineSeparator +
                                    getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(info.currentListeners),
                                        Integer.valueOf(info.uniqueListeners)) + lineSeparator +
                                    getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(info.peakListeners)) + lineSeparator +
                                    getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(info.maxListeners)) + lineSeparator +
                                    getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                            trackInfoShoutcast = metaDataMessage;
                        }
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams have no tag fields, so artist, album and year are emptied and the
                    // description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    private void showFileInfo(final AudioItem item, final TrackInfo info)
    {
        // Like showTrackInfo, the state is cleared at once and the dialog swap is posted to the
        // handler.
        trackInfoTask = null;
        gettingTrackInfo = null;
        final Handler h = handler;
        if (h != null) {
            h.post(new Runnable() {
                public final void run()
                {
                    removeDialog(3);

                    // The title and description come from the item and the tag fields from the
                    // loader; a null result empties every field.
                    if (info != null)
                    {
                        // The title and description come from the item, the rest from the tags.
                        trackInfoTitle = item.title;
                        trackInfoArtist = info.artist;
                        trackInfoAlbum = info.album;
                        trackInfoYear = info.year;
                        trackInfoDescription = item.description;
                    } else {
                        trackInfoTitle = "";
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = "";
                    }

                    trackInfoShoutcast = "";
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    private void showRefreshItem()
    {
        // With the menu item present the spinner shows now; otherwise startProgressWhenReady
        // defers it until onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button shows only while playing this list; any other list or state shows play,
        // so exactly one of the two is visible.
        playing = (playing && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void stopBlinking()
    {
        // Needs both the blinker and the time view; the text is left visible afterwards.
        if ((progressBlinker != null) && (currentTimeView != null)) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress()
    {
        // The seek bar is looked up lazily and reset to 0 together with the time text.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    // Hands the given playlist to the service, keeping the service's current track where possible.
    private void syncWithService(Playlist newPlaylist)
    {
        // When the service holds another playlist, it is left unchanged. When it holds the same
        // playlist but a different object from the activity's current one, the service's current
        // item is found in the new list, by its own index if that still matches, else by indexOf,
        // else by URI, and made current there. Example: the service plays URI "b" at its index 3
        // with stale entries, and "b" sits at index 5 in the new list, so index 5 becomes current.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // -1 or an item mismatch means the service index cannot be trusted, so the
                    // current item is searched for instead.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index still -1, or out of range for the new list, leaves the new list's
                    // own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list also takes the service's playback state before the service is
                // switched to it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder exposes the service through serviceRef; the result is null-checked before
            // further use.
            audioService = (AudioService)((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            Radio165046.this.refreshPlaybackUi();

            // A track paused on this list resumes blinking right after connecting.
            if ((audioService != null) && isPlayingThisPlaylist() &&
                (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (Radio165046.this.progressBlinker != null) {
                    Radio165046.this.progressBlinker.start();
                }
            }

            // Connect the service with the current playlist in the UI.
            if (Radio165046.this.playlist != null) {
                if (Radio165046.this.audioService != null) {
                    Playlist servicePlaylist = Radio165046.this.audioService.getPlaylist();
                    // A service without a list, or with an empty one, receives the activity's
                    // list.
                    if ((servicePlaylist == null) ||
                        (servicePlaylist.size() == 0)) {
                        // Pass the UI's list to the service.
                        Radio165046.this.audioService.setPlaylist(playlist);
                        Radio165046.this.audioService.playerType = 3;
                        audioService.setAutoPlayOnLoad(false);
                    } else if (Radio165046.this.playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the service's list in the UI.
                        Radio165046.this.playlist = servicePlaylist;

                        Radio165046.this.audioService.playerType = 3;
                        audioService.setAutoPlayOnLoad(false);

                        // Refresh the UI.
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // Start playing the requested track if any.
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
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The service reference comes from the cache binder, and the bound flag lets onStop
            // unbind it later.
            audioCacheService = (AudioCacheService)((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // Calls setCurrentFile and prefetch with the two cache file names, then starts a
            // reconciliation pass now that the cache can be reached.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.prefetch("Radio165046_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio165046.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flags are cleared; audioCacheService keeps its last value.
            cacheBound = false;
            cacheBinding = null;
        }
    };
}
