/*
 * Shows one radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService, and keeps cache records in line through a bound AudioCacheService. The playlist is
 * either built at once from resource arrays, or loaded and expanded by Radio76618_PlaylistManager,
 * whose results arrive as local broadcasts. The startup order matters: onCreate builds or requests
 * the playlist, onStart binds both services and registers the receivers, and onServiceConnected
 * gives the playlist to the service and runs any pending autoplay. onStop undoes all of this and
 * saves an expandable playlist. Ringtone, notification and alarm actions first pass a
 * write-settings check and then a storage-permission check. Track info goes through a progress
 * dialog that starts a background lookup and then opens the info dialog.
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

/**
 * The three listener roles split user input: onClick serves the control buttons, onItemClick
 * serves row taps, and onCreateItemContextMenu builds the long-press menu for a row.
 */
public class Radio76618 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Static, so it holds across every instance of this activity. While true, a live stream whose
     * lookup came back empty is recorded in lastFailedHtml, and the next request for the same URI
     * skips the network lookup.
     */
    private static boolean trackFailedStreams = true;
    /**
     * One checker is shared by all instances and is consulted by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Group ids 1 to 3 are also passed to requestPermissions as request codes, and
     * onRequestPermissionsResult matches them by value, so renumbering a group also changes that
     * match.
     */
    static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    static final int CONTEXT_MENU_GROUP_ALARM = 3;
    static final int CONTEXT_MENU_GROUP_SHARE = 4;
    static final int CONTEXT_MENU_GROUP_TRACKINFO = 6;

    /**
     * Managed-dialog ids, used by showDialog, onCreateDialog and onPrepareDialog. The in-progress
     * id is removed and shown again for each lookup, so its dialog is rebuilt every time.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_IN_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission.
     * onActivityResult tells that screen's return apart from others by this value.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * A value of -1 means no station is chosen yet; onCreate replaces it with the default index.
     * It is only used to name the station in the fallback share text.
     */
    int stationId = -1;
    private int toolbarColor;
    /**
     * These two fields hold a context-menu group and a track index while a permission dialog or
     * system screen is open. The second field carries the track index, not a ringtone type. Both
     * return to -1 on every grant, denial or cancel path, so a later result never acts on a stale
     * request.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Mirrors the last text given to setTrackTitle, even when no view exists yet. It is saved in
     * instance state and compared with the no_track string when playback stops.
     */
    private String statusText;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * A single Toast is reused, so quick shuffle or repeat toggles replace its text instead of
     * queuing several toasts.
     */
    private Toast toast = null;
    private int themeColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * Set in onServiceConnected from the binder's reference. It is not cleared by onStop, so after
     * a restart it can hold the previous connection's service until the new one connects.
     * onDestroy sets it to null.
     */
    private AudioService audioService;
    private boolean audioBound = false;
    /**
     * Becomes true as soon as bindService is called and stays true until onStop. Together with
     * audioBound it stops onStart and playTrack from binding twice while a connection is pending.
     */
    private boolean audioBinding = false;
    /**
     * Set in the cache connection's callbacks. When it is false, menu actions fall back to sending
     * intents to AudioCacheService.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Flips on every blink tick; its value decides whether the next tick shows or hides the time
     * text.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so posted runnables run on that thread's Looper.
     * Task callbacks use it to move dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * The most recent sync task, cancelled in onStop. The cache connection and
     * refreshPlaylistAdapter both overwrite it with a new task.
     */
    private CacheSyncTask cacheTask;
    private int rotation = -1;
    /**
     * Inflated once in onCreateDialog and filled on each onPrepareDialog. onSaveInstanceState
     * reads its scroll position while the dialog is up.
     */
    private View trackInfoView;
    /**
     * The content of the info dialog. It is filled by showTrackInfo or by the track-info callback,
     * saved in onSaveInstanceState and restored in onCreate, so the dialog reappears with the same
     * text after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    /**
     * The item whose info is being fetched. A non-null value means a lookup is running, and it is
     * saved as a parcelable so onCreate knows to fetch again.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup. The stream, asset and file loaders are all stored here so the progress
     * dialog's cancel and onDestroy can stop whichever one is active.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose lookup returned nothing. It is volatile, so a write made
     * on the thread that runs the lookup callback is seen by the main thread. It is saved in
     * instance state.
     */
    volatile String lastFailedHtml;
    /**
     * True when the playlist comes from the playlist manager (load or expand) instead of being
     * built directly from resources. onRestart and onStop only reload or save when it is true.
     */
    private boolean playlistExpandable;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. It is
     * used up by whichever of onServiceConnected and refreshPlaylistAdapter first runs with both a
     * playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for playback from track 0 when no specific track was given. A specific autoPlayTrack
     * always takes precedence.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set only while the menu keeps its refresh item. showRefreshAction and hideRefreshAction
     * expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spin request made before the menu existed; onCreateOptionsMenu replays it once the
     * refresh item is found. It is saved in instance state.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item at all. It is set when the
     * playlist is expandable.
     */
    private boolean refreshNeeded;

    /**
     * True while the info dialog should be on screen. The dialog's OK and cancel clear it, and
     * onPrepareDialog fills the view only when it is set.
     */
    boolean showingTrackInfo;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A color of -1 means the palette gave no toolbar color, so the controls keep their
     * background. The swatch is passed on either way, and applyToolbarTheme treats -1 as "take the
     * text color from the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int color, int swatch) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout;
            layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(swatch);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Can be swapped for the service's own instance in onServiceConnected, and replaced in
     * PlaylistManagerReceiver. After a swap, index and mode changes made here are seen by the
     * service directly.
     */
    private Playlist playlist;

    private CacheSession pendingLoader;

    private SeekBar seekBar;

    private TextView currentTimeView;
    private String trackTitleText;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Runs once the AudioService binding is up. It updates the controls, restarts the blink when
     * playback of this playlist is paused, reconciles the playlists, and finally starts any
     * autoplay that waited for the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands over a reference whose target can be null, which is why later steps
            // check audioService before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioBound = true;

            // This must run before the playlist reconciliation: isPlaybackOwned compares against
            // the service's playlist as it was before this activity hands over its own.
            refreshPlaybackUi();

            if (audioService != null && isPlaybackOwned()) {
                AudioService.PlaybackState mp = audioService.getPlaybackState();
                if (mp == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            // If the service holds no playlist or an empty one, this activity's playlist is given
            // to it. If the service holds a different playlist, it is left alone, so another
            // station's playback is not taken over.
            if (playlist != null && audioService != null) {
                Playlist loaded = audioService.getPlaylist();
                if (loaded == null || loaded.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlayOnLoad(false);
                } else {
                    // When the service already plays an equivalent playlist, its instance is
                    // adopted and passed to the adapter, so the rows show the service's current
                    // index and state.
                    if (playlist.isSamePlaylist(loaded)) {
                        playlist = loaded;
                        audioService.playerType = 3;
                        audioService.setAutoPlayOnLoad(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(loaded);
                        }
                    }
                }
                // A specific track always takes precedence and returns early, so autoPlayPending
                // is cleared without also starting track 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    };

    /**
     * Once the cache service is bound, it sets and prefetches the cache data files and then starts
     * a CacheSyncTask. Without that task, records left over from earlier runs would show stale
     * states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The current file is set before prefetch, and the sync task starts only after both
            // calls.
            cacheService.setCurrentFile("audio_cache.dat");

            cacheService.prefetch("Radio76618_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio76618.this;
            cacheTask.execute();
        }

        // Only the flag and the pending loader are dropped; cacheService still refers to the old
        // instance. Menu actions check cacheService, not cacheBound.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Each tick swaps the visibility of the time text, which makes the time blink while paused.
     * Every stop site also forces the view VISIBLE, because a stop can come right after a tick
     * that hid it.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time text from the service. It posts itself again one second later
     * only while the service reports playing, so it ends by itself when playback pauses or stops.
     * refreshPlaybackUi removes any pending copy before posting, so two chains never run at once.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 is the service's value for "no position", which shows as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                    return;
                }
                // This path is taken when no seek bar has been found. The time text alone is
                // updated and the next tick is posted on that view instead.
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for one item. Given a title "Song", artist "A", no album and year
     * "1999", it yields "Song (A, 1999)", followed by a space and the URI when the item has a
     * shareable URI. Without a title it falls back to the bare URI. A null item, or one with
     * neither title nor URI, puts an empty string into the listening_to format.
     */
    private String buildListeningText(AudioItem item) {
        String listeningTo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of artist, album or year is
                // present, and their parts are joined with ", " in that fixed order.
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                listeningTo = title;
            } else {
                // This branch skips the parentheses and the shareable-URI check; any non-empty URI
                // is used as it is.
                String stream = item.uri;
                if (stream != null && stream.length() > 0) {
                    listeningTo = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * Second permission step for ringtone, notification and alarm actions. The request is recorded
     * first; then the app either shows a rationale, asks Android for storage access, or acts at
     * once when access is already granted. A request answered by Android comes back through
     * onRequestPermissionsResult under the same group code.
     */
    private void setAsWithPermission(int request, int index) {
        pendingRequestCode = request;
        pendingRingtoneType = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog's OK asks again using pendingRequestCode read at click time.
            // Its negative button, any other button and cancel all clear the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener choiceListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio76618.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        choiceListener, cancelListener);
            } else {
                // Without a rationale the permission is requested directly, and the request code
                // is the menu group. onRequestPermissionsResult maps that code back to a
                // RingtoneManager type.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        request);
            }
        } else {
            // Each menu group maps to the matching RingtoneManager type; any other code does
            // nothing. The pending pair is cleared right after, because no result callback will
            // follow on this path.
            switch (request) {
                case CONTEXT_MENU_GROUP_RINGTONE: {
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case CONTEXT_MENU_GROUP_NOTIFICATION: {
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case CONTEXT_MENU_GROUP_ALARM: {
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }


    /**
     * Asks Radio76618_PlaylistManager to load the saved playlist file, giving it a maximum age in
     * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent msg = new Intent("com.dorvavia.Disco.Radio.Radio76618.PlaylistManager.action.LOAD", null, this,
                Radio76618_PlaylistManager.class);
        msg.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76618_playlist.json");
        msg.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(msg);
    }

    /**
     * Background pass that brings each playlist item's cache record in line with the files on disk
     * and with the service's current playback. It returns true when at least one record changed,
     * and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, String, Boolean> {
        /**
         * Must be set before execute. doInBackground reads the activity's playlist and services
         * through it on the worker thread.
         */
        Radio76618 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * The playlist and service are read once at the start, so a playlist swap during the run
         * does not affect this pass.
         */
        protected Boolean doInBackground(Void... params) {
            boolean somethingChanged = false;

            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if (playlist != null && activity.cacheService != null) {

                // The network is checked once per run, so a change during the loop is only seen
                // on the next run.
                boolean isServiceAvailable = NetworkState.isDownloadAllowed();

                // With a service bound, records are also compared with live playback. Without one,
                // only the file checks in the later loop run.
                if (audioService != null) {
                    boolean isOwner = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in for the
                    // current track, so isCurrentTrack is computed without a null.
                    AudioItem currentTrack = (isOwner ? audioService.getCurrentItem()
                            : AudioItem.empty());
                    String filename;
                    int count = playlist.size();
                    // Cancellation is checked at the top of each item, so onStop's cancel stops
                    // the loop between items.
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        filename = item.uri;
                        // The record key is the item's URI. filename holds that URI, not the name
                        // of the cached file.
                        boolean isCurrentTrack = item.isSameAs(currentTrack);
                        // Items without a record skip the cache checks, but the current-track step
                        // below can still create their status.
                        if (activity.cacheService.contains(filename)) {
                            CacheItem cacheItem = activity.cacheService.getItem(filename);
                            // A record flagged downloaded stays so only if its cached file still
                            // exists; otherwise the flag is cleared.
                            if (cacheItem.cached) {
                                boolean isCached = activity.cacheService != null && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0 &&
                                        (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                if (!isCached) {
                                    activity.cacheService.setItemFlag(filename, false);
                                    somethingChanged = true;
                                }
                            } else {
                                // A record in DOWNLOADED state that is not flagged gets the flag
                                // when its file exists. When the file is gone it is reset to NONE,
                                // so the row stops showing a download.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = activity.cacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (isCached) {
                                        activity.cacheService.setItemFlag(filename, true);
                                    } else {
                                        activity.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    somethingChanged = true;
                                }
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items are handed to the download queue only when the network
                            // allows downloads and the item is downloadable and not a live stream.
                            if (isServiceAvailable &&
                                    state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable()) {
                                    if (!item.type.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                }
                            } else {
                                // A PLAYING or STREAMING record that is not the service's current
                                // track of this playlist is left over from earlier playback, so it
                                // is set to STOPPED.
                                if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!isOwner || !isCurrentTrack) {
                                        activity.cacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                        somethingChanged = true;
                                    }
                                }
                            }
                        }
                        // The current track's status follows the service. Playing while streaming
                        // gives STREAMING, playing otherwise gives PLAYING, and paused gives
                        // PAUSED.
                        if (isOwner && isCurrentTrack) {
                            CacheItem.CacheState state = CacheItem.CacheState.NONE;
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else if (audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            } else {
                                // When the service is neither playing nor paused, the current
                                // track's record is left as it is and nothing counts as changed.
                                continue;
                            }
                            activity.cacheService.setItemStatus(filename, state);
                            somethingChanged = true;
                        }
                    }

                } else {
                    // Without a service, only file existence is checked. The continue statements
                    // skip somethingChanged for records already consistent, so an unchanged cache
                    // causes no redraw.
                    String filename;
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        filename = item.uri;
                        if (activity.cacheService.contains(filename)) {
                            CacheItem cacheItem = activity.cacheService.getItem(filename);
                            if (cacheItem.cached) {
                                boolean isCached = activity.cacheService != null && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0 &&
                                        (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                if (!isCached) {
                                    activity.cacheService.setItemFlag(filename, false);
                                } else {
                                    continue;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = activity.cacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (isCached) {
                                        activity.cacheService.setItemFlag(filename, true);
                                    } else {
                                        activity.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                            }
                            somethingChanged = true;
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cache = activity.cacheService;
            }

            return new Boolean(somethingChanged);
        }

        /**
         * Runs on the main thread. A cancelled task or one with no changes leaves the list as it
         * is; otherwise the whole list is redrawn, because which rows changed is not tracked.
         */
        @Override
        protected void onPostExecute(Boolean somethingChanged) {
            if (!isCancelled() && somethingChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter recyclerViewAdapter = activity.recyclerView.getAdapter();
                    if (recyclerViewAdapter != null) {
                        recyclerViewAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Fills the info-dialog fields for a live stream and shows the dialog. infoTask and
     * trackInfoItem are cleared first, so a save that happens now no longer records a lookup in
     * progress. The dialog work is posted through handler so it runs on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_IN_PROGRESS);
                    String shoutcast;
                    // An empty result leaves only the item's title, with the stream section blank.
                    // A real result adds the song title after a blank line, plus the stream
                    // section.
                    if (info != null && info != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 shows as offline and any other value as online. The
                        // listener, peak, maximum and bitrate lines follow, one per line.
                        shoutcast = getString(
                                (info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                                + newline +
                                getString(R.string.metadata_current_listeners, info.currentListeners,
                                        info.uniqueListeners)
                                + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        shoutcast = "";
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;

                    // Streams carry no artist, album or year, so these are blanked and
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewFailedHtml(item.uri);
                }
            });
        }
    }

    /**
     * Negative positions are ignored, such as RecyclerView's -1 for a row that is no longer bound.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Applies a repeat mode to the service and to this playlist, then stores it under
     * "REPEAT_MODE" with a synchronous commit. A toast is shown only when text is given; the
     * options-menu path passes null, the button path passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the shuffle mode on this playlist and also on the service's playlist, which can be
     * another object. The mode is stored under "PLAYLIST_MODE", which getPlaylistMode reads before
     * any other source.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist playing;
        if (audioService != null) {
            playing = audioService.getPlaylist();
        } else {
            playing = null;
        }
        if (playing != null) {
            playing.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Handles the control buttons. Play, pause and stop always go to the service. Previous and
     * next go through the service only when it plays this playlist; otherwise they just move this
     * playlist's cursor and redraw. Shuffle and repeat change the stored modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {

                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent msg = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Play first hands this playlist to the service, even when another
                        // playlist was playing, and starts at the current index. Without a
                        // playlist the index is 0.
                        int index = playlist != null ? playlist.getCurrentIndex() : 0;
                        msg.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", index);
                        msg.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
                        startService(msg);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }

                // Pause and stop do nothing until the service is bound, so early taps are dropped.
                case R.id.pause: {
                    if (audioService != null) {
                        Intent msg = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(msg);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent msg = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(msg);
                    }
                    break;
                }

                // Without ownership this only moves the highlighted row; no playback starts until
                // play is pressed.
                case R.id.prev: {
                    if (isPlaybackOwned()) {
                        Intent msg = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(msg);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlaybackOwned()) {
                        Intent msg = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(msg);
                    } else {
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
                    break;
                }

                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not the
                // playlist's field. Any stored mode other than SEQUENTIAL therefore switches to
                // SEQUENTIAL.
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Without a
                // playlist the cycle starts from OFF.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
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

                default:
                    break;
            }
        }
    }

    /**
     * Each menu item uses its group id to name the action and its item id to carry the row
     * position. onContextItemSelected reads both back. Invalid positions build no menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            String itemTitle = item.title;
            menu.setHeaderTitle(itemTitle);
            // Track info is offered only for a real item; otherwise the header falls back to a
            // generic title.
            menu.add(CONTEXT_MENU_GROUP_TRACKINFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone also requires telephony, matching the check setAsRingtoneOrSound repeats before
        // acting.
        if (ringtoneAllowed && hasPhoneService()) {
            menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches context-menu actions by group, with the item id as the track position. An id of
     * -1 goes straight to the superclass. The track-info group only stores the item and shows the
     * progress dialog; onPrepareDialog then starts the lookup.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemIndex = item.getItemId();
        if (menuItemIndex != -1) {
            int groupId = item.getGroupId();
            if (groupId != CONTEXT_MENU_GROUP_TRACKINFO) {
                Intent msg = null;
                boolean cacheChanged = false;
                // The label lets the nested cases leave both switches with "break menuGroups" and
                // return true at the end. A plain break inside the nested switch instead reaches
                // the analytics calls.
                menuGroups:
                switch (groupId) {
                    case CONTEXT_MENU_GROUP_RINGTONE:
                        if (ringtoneAllowed) {
                            // Writing ringtone settings first needs write-settings access; only
                            // after it is granted does the storage-permission step run.
                            if (canWriteSettings()) {
                                setAsWithPermission(CONTEXT_MENU_GROUP_RINGTONE, menuItemIndex);
                            } else {
                                requestWriteSettingsPermission(CONTEXT_MENU_GROUP_RINGTONE, menuItemIndex);
                            }
                            return true;
                        }
                        break;
                    case CONTEXT_MENU_GROUP_NOTIFICATION:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                setAsWithPermission(CONTEXT_MENU_GROUP_NOTIFICATION, menuItemIndex);
                            } else {
                                requestWriteSettingsPermission(CONTEXT_MENU_GROUP_NOTIFICATION, menuItemIndex);
                            }
                            return true;
                        }
                        break;
                    case CONTEXT_MENU_GROUP_ALARM:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                setAsWithPermission(CONTEXT_MENU_GROUP_ALARM, menuItemIndex);
                            } else {
                                requestWriteSettingsPermission(CONTEXT_MENU_GROUP_ALARM, menuItemIndex);
                            }
                            return true;
                        }
                        break;

                    // The share text comes from the item's fields. The station-name fallback
                    // applies only when that text is empty.
                    case CONTEXT_MENU_GROUP_SHARE:
                        if (shareAllowed) {
                            if (playlist != null) {
                                AudioItem audioTrack = playlist.getItem(menuItemIndex);
                                if (audioTrack != null) {
                                    String listeningTo = buildListeningText(audioTrack);
                                    if (listeningTo.length() == 0) {
                                        listeningTo = getString(R.string.listening_to,
                                                StationNames.getName(this, stationId));
                                    }
                                    msg = new Intent(Intent.ACTION_SEND);
                                    msg.setType("text/plain");
                                    msg.putExtra(Intent.EXTRA_TEXT, listeningTo);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (msg != null) {
                                startActivity(msg);
                                return true;
                            }
                        }
                        break;

                    default: {
                        switch (groupId) {
                            // download the track and play it when done
                            case 11: {
                                if (playlist != null) {
                                    AudioItem audioTrack = playlist.getItem(menuItemIndex);
                                    if (audioTrack != null && audioTrack.isDownloadable()
                                            && !audioTrack.type.isLiveStream()) {
                                        // Each PendingIntent gets a fresh request code. Android
                                        // treats PendingIntents that differ only in extras as the
                                        // same one and would reuse an earlier one with old extras.
                                        int key = IdGenerator.next();
                                        Playlist pl = playlist;
                                        String name = audioTrack.title;
                                        // The play intent names this playlist by id and carries
                                        // the manager's action prefix, so whichever service
                                        // handles it after the download can identify and fetch the
                                        // playlist.
                                        Intent playIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", menuItemIndex);
                                        playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
                                        if (pl != null) {
                                            playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_ID", pl.id);
                                        }
                                        playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_MANAGER_PREFIX",
                                                Radio76618_PlaylistManager.getActionPrefix());
                                        if (name != null && !name.isEmpty()) {
                                            playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TITLE", name);
                                        }

                                        // A second PendingIntent, with its own request code,
                                        // starts a load of the playlist file. It travels inside
                                        // the play intent.
                                        Intent getPlaylistIntent = Radio76618_PlaylistManager.createLoadIntent(this,
                                                "Radio76618_playlist.json");
                                        playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), getPlaylistIntent, 0));

                                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, key, playIntent, 0);
                                        if (pendingPlayIntent != null) {
                                            // A bound cache service gets the download call
                                            // directly. Otherwise a DOWNLOAD intent with AUTOPLAY
                                            // set starts the service and carries the play intent.
                                            // Either way the plain break leads to the analytics
                                            // calls.
                                            if (cacheService != null) {
                                                cacheService.download(audioTrack.uri, false, true,
                                                        pendingPlayIntent);
                                                break;
                                            }
                                            Intent download = new Intent(
                                                    "com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                            download.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioTrack.uri);
                                            download.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", true);
                                            download.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT",
                                                    pendingPlayIntent);
                                            startService(download);
                                            break;
                                        }
                                        // This is reached only when no PendingIntent was obtained;
                                        // the user sees that the audio service could not be
                                        // started.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                // Items that are missing, live streams or not downloadable are
                                // skipped without any message.
                                break menuGroups;
                            }
                            // download the track only
                            case 12: {
                                if (playlist != null) {
                                    AudioItem audioTrack = playlist.getItem(menuItemIndex);
                                    if (audioTrack != null && audioTrack.isDownloadable()
                                            && !audioTrack.type.isLiveStream()) {
                                        // A bound cache queues the download directly. Otherwise an
                                        // intent with AUTOPLAY false asks the service to only
                                        // download.
                                        if (cacheService != null) {
                                            cacheService.enqueueDownload(audioTrack.uri);
                                            return true;
                                        }
                                        Intent download = new Intent(
                                                "com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        download.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioTrack.uri);
                                        download.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false);
                                        startService(download);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            }
                            // Cancelling needs a bound cache service; there is no intent fallback.
                            case 13: {
                                if (playlist != null && cacheService != null) {
                                    AudioItem audioTrack = playlist.getItem(menuItemIndex);
                                    if (audioTrack != null) {
                                        cacheService.cancelDownload(audioTrack.uri);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            }
                            // Both ids start playback of the chosen row through playTrack and then
                            // fall through to the analytics calls.
                            case 14:
                            case 15:
                                playTrack(menuItemIndex);
                                break;
                            // Pausing acts only when the service plays this playlist and the
                            // chosen row is its current index, so pausing any other row does
                            // nothing.
                            case 16: {
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(menuItemIndex)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlayOnLoad(false);
                                    Intent pause = new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass());
                                    startService(pause);
                                    return true;
                                }
                                break menuGroups;
                            }
                            // Uses the same ownership and current-row check as pause, sending the
                            // stop action instead.
                            case 17: {
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(menuItemIndex)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlayOnLoad(false);
                                    Intent stop = new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass());
                                    startService(stop);
                                    return true;
                                }
                                break menuGroups;
                            }
                            // For the playing row, playback restarts and, when the cache is bound,
                            // its stored progress is reset to 0. For any other row only the stored
                            // progress is reset. A redraw follows whenever progress was reset.
                            case 18: {
                                if (audioService != null && playlist != null) {
                                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                                            && playlist.isCurrentIndex(menuItemIndex)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoPlayOnLoad(false);
                                        audioService.replay();
                                        if (cacheService != null) {
                                            cacheService.setItemProgress(playlist.getUri(menuItemIndex), 0);
                                        }
                                        cacheChanged = true;
                                    } else if (cacheService != null) {
                                        cacheService.setItemProgress(playlist.getUri(menuItemIndex), 0);
                                        cacheChanged = true;
                                    }
                                    // If no adapter exists the labeled break still returns true,
                                    // so the menu event counts as handled.
                                    if (cacheChanged) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menuGroups;
                            }
                            // delete the cached copy of the track
                            case 19: {
                                if (playlist != null) {
                                    AudioItem audioTrack = playlist.getItem(menuItemIndex);
                                    if (audioTrack != null) {
                                        if (cacheService != null) {
                                            cacheService.deleteItem(audioTrack.uri);
                                            return true;
                                        }
                                        Intent delete = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        delete.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioTrack.uri);
                                        startService(delete);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            }
                            default:
                                return super.onContextItemSelected(item);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (playlist != null) {
                AudioItem audioTrack = playlist.getItem(menuItemIndex);
                if (audioTrack != null) {
                    audioTrack.type.isLiveStream();
                    trackInfoItem = audioTrack;
                    showDialog(DIALOG_TRACK_INFO_IN_PROGRESS);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio76618_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Works out themeColor and accentColor and tints the play, pause and stop icons and the title
     * and time text. A color of -1 takes the text color from the toolbar theme. If that theme
     * attribute does not resolve, themeColor keeps its previous value.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int attr = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (attr != 0) {
                Context lightId = ThemeUtils.getThemedContext(this, attr);
                color = ThemeUtils.getTextColor(lightId);
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        // The accent defaults to themeColor and is replaced only when the toolbar theme resolves,
        // with themeColor as that lookup's fallback.
        accentColor = themeColor;
        int attr = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (attr != 0) {
            Context lightId = ThemeUtils.getThemedContext(this, attr);
            accentColor = ThemeUtils.getAccentColor(lightId, themeColor);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(themeColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(themeColor);
        }
        icon = (ImageView) findViewById(R.id.stop);
        if (icon != null) {
            icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Last step of a ringtone, notification or alarm request. It refuses when external storage is
     * not mounted, there is no playlist, the index is invalid, the item is a live stream, or a
     * ringtone is asked for without telephony. Otherwise it hands the item, the playlist folder
     * and the type to SetRingtoneService.
     */
    private void setAsRingtoneOrSound(int trackIndex, int ringtoneType) {
        String sdStatus = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdStatus)) {
            if (playlist != null) {
                AudioItem audioTrack = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioTrack = playlist.getItem(trackIndex);
                }
                if (audioTrack != null) {
                    // A live stream has no file to install, so the message names the requested
                    // type and nothing is sent.
                    if (audioTrack.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }

                        Intent msg = new Intent(this, SetRingtoneService.class);
                        msg.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_ITEM", audioTrack);
                        msg.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        msg.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(msg);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String errorMsg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the two managed dialogs. The info dialog keeps its inflated view in trackInfoView for
     * later filling. The progress dialog's cancel stops the running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The view is kept in a field because onPrepareDialog fills it on every show and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                d = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_TRACK_INFO_IN_PROGRESS: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancel acts only while a lookup is stored. removeDialog discards the
                        // managed dialog, so the next showDialog creates a fresh one and
                        // onPrepareDialog starts a new lookup.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_IN_PROGRESS);
                        }
                    }
                });
                d = progress;
                break;
            }
            default:
                d = super.onCreateDialog(id);
                break;
        }
        return d;
    }

    /**
     * True when the URI is non-null and differs from the last failed one. A null lastFailedHtml
     * makes every non-null URI count as new.
     */
    private boolean isNewFailedHtml(String html) {
        return (html != null && !html.equals(lastFailedHtml));
    }

    /**
     * Both buttons share one listener, which tells OK and cancel apart by the which argument.
     * Cancel by back or outside touch goes to the separate cancel listener.
     */
    private void showConfirmDialog(String text,
                                   DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * The Toast is created once with empty text and reused, so each new message replaces the one
     * on screen.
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

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException; callers pass only the three types named here.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * The pause button shows only while playing and while the service plays this playlist; in
     * every other case the play button shows. The button views are looked up lazily because
     * onCreate may run before the controls exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = playing && isPlaybackOwned();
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
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated before the view lookup, so the text survives in saved state even when
     * the view is not found.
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

    private void setTimeText(String positionTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(positionTime);
        }
    }

    /**
     * Moves this playlist's cursor, then asks the service to play that index after handing it this
     * playlist. The item comes from the adapter, so a position outside the adapter or an unbound
     * service starts nothing.
     */
    private void playTrack(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(pos);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlayOnLoad(false);
                Intent msg = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                msg.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", pos);
                startService(msg);

                // Clearing the cached title view makes the next refreshPlaybackUi set the title
                // again from the service.
                trackTitleView = null;

                // When the connection has dropped but the old service reference remains, the play
                // intent is reused to bind again, and onServiceConnected updates the controls.
                if (!audioBound) {
                    audioBinding = true;
                    bindService(msg, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    // Keeps the service's current track when it already plays an equivalent playlist.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Before a newly loaded playlist goes to the service, this places the loaded playlist's
        // cursor on the track the service is playing. When the service already holds an unrelated
        // playlist, the method returns before handing anything over.
        if (audioService != null && newPlaylist != null) {
            Playlist loaded = audioService.getPlaylist();
            if (loaded != null) {
                Playlist.ensureInitialized();
                // When the service's playlist equals the current one, the index search is skipped
                // and only the playback state is copied.
                if (!loaded.isEqualTo(playlist)) {
                    if (!loaded.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while its item still matches the playing
                    // item. Example: the service reports index 3 but the playing track is now at 5
                    // in the new list; indexOf, or indexOfUri as a fallback, finds 5.
                    int cur = loaded.getCurrentIndex();
                    if (cur == -1 || !AudioItem.areSame(loaded.getItem(cur), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            cur = newPlaylist.indexOf(item);
                            if (cur == -1) {
                                cur = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            cur = -1;
                        }
                    }
                    // An index of -1 or one past the new list's end leaves the new playlist's
                    // cursor untouched.
                    if (newPlaylist.isValidIndex(cur)) {
                        newPlaylist.setCurrentIndex(cur);
                    }
                }
                // Copying the state lets the rows show the right playing or paused marker right
                // after the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the service's local broadcasts into the controls. Every broadcast is ignored unless
     * the service plays this playlist, so another station's playback does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaybackOwned()) {
                return;
            }

            if ("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateName = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.STATE");
                intent.getIntExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 0);

                // The state arrives as an enum name and is turned back into
                // AudioService.PlaybackState by name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerStateName);
                switch (state) {
                    // When preparing, the title is taken from the service, the pause button shows,
                    // the blink stops with the time made visible, and progress resets to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    // refreshPlaybackUi restarts the one-second progress updates, which stop by
                    // themselves whenever playback is not running.
                    case Playing: {
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused keeps the last position and starts the blink instead of resetting
                    // anything.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    }
                    // The seek bar is looked up again because onStop clears it. The title is
                    // blanked unless it already shows the no_track text.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws all rows, because each row shows its own playback
                // marker.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String playerInfo = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT");
                if (playerInfo != null && playerInfo.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            playerInfo = "";
                        }
                    }
                } else {
                    playerInfo = getString(R.string.no_track);
                }
                setTrackTitle(playerInfo);
            } else if ("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dorvavia.Disco.Radio.broadcast.ERROR".equals(action)) {
                // A missing error message leaves the current title as it is.
                String errorMsg = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded playlist replaces this one,
     * keeps the old repeat mode and the stored shuffle mode, is synced with the service and
     * redrawn. A playlist that could not be loaded is expanded from resources instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorvavia.Disco.Radio.Radio76618.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // autoplay ends up true when the service has no playlist or holds one equivalent
                // to the old playlist; in that case the new playlist is handed to the service
                // below.
                boolean autoplay = false;
                if (audioService != null) {
                    boolean old = (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist));
                    autoplay = old;
                }
                // Loaded playlists keep the old playlist's repeat mode and take the shuffle mode
                // from getPlaylistMode, whatever the saved file held.
                Playlist.RepeatMode repeatMode =
                        playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // The shuffle mode comes from the stored preference, or the old playlist, or the
                // service, in that order.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The loaded playlist is published through the manager's static field, not through
                // the broadcast extras.
                Playlist loadedPlaylist = Radio76618_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service sync runs after the modes are set, so the copy handed over
                    // already carries them.
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    // A save is requested so the file picks up the modes just applied.
                    savePlaylist();

                    // The service was bound when the flag was computed, and audioService is only
                    // set to null in onDestroy, so the reference is still set here.
                    if (autoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Mirrors the end of onServiceConnected: the controls are updated and the
                    // blink restarts when playback of this playlist is paused.
                    refreshPlaybackUi();
                    if (audioService != null && isPlaybackOwned()) {
                        AudioService.PlaybackState mp = audioService.getPlaybackState();
                        if (mp == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.dorvavia.Disco.Radio.Radio76618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be used, so a fresh one is built from the resource
                // arrays through the manager; its result returns as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.dorvavia.Disco.Radio.Radio76618.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean autoplay = false;
                if (audioService != null) {
                    boolean old = (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist));
                    autoplay = old;
                }
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio76618_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    // No save is sent here, because expandPlaylist already asked the manager to
                    // save after expanding.
                    refreshPlaylistAdapter();
                    if (autoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh spinner stops once expansion ends, even when no playlist came back.
                hideRefreshAction();
            } else if ("com.dorvavia.Disco.Radio.Radio76618.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.dorvavia.Disco.Radio.Radio76618.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status name leaves status null, so nothing happens. Only an expansion
                // error has a visible effect: it stops the spinner.
                PlaylistStatus status = null;
                String statusName = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    status = PlaylistStatus.valueOf(statusName);
                }
                if (status != null) {
                    switch (status) {
                        case ERROR_LOADING:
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

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Whether the parent screen can be reached is decided by the shared checker with the
     * "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the controls and the list, restores saved state, reads the autoplay extra on a fresh
     * start, and gets a playlist. Services are not bound here; onStart does that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio76618_activity_title);

        // The controls layout is inflated into the stub. NO_ID leaves the id of the inflated
        // layout's root unchanged instead of assigning the stub's inflated id.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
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

        // The adapter is not set here; refreshPlaylistAdapter creates it once a playlist exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean needTrackInfo = false;
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        if (savedInstanceState != null) {
            // needTrackInfo records whether the info dialog was showing or a lookup was running
            // before recreation. It later forces a playlist load with a maximum age of 0.
            showingTrackInfo = needTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                needTrackInfo = true;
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
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreation after rotation does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is already loading or expanding, no new request is sent; the pending
        // job's broadcast delivers the playlist.
        if (!Radio76618_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio76618_track_types, R.array.Radio76618_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 86400000 milliseconds is 24 hours.
                long maxAge = 86400000L;
                if (showingTrackInfo || needTrackInfo) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // A playlist that cannot be expanded is built synchronously from the four resource
                // arrays, with repeat OFF, the stored shuffle mode, and the class name as its id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio76618/radio_playlist_404187_432666_76618";
                Playlist.PlaylistExpander resources = expander.fromResources(this,
                        R.array.Radio76618_track_files,
                        R.array.Radio76618_track_titles,
                        R.array.Radio76618_track_descriptions,
                        R.array.Radio76618_track_types);
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = getPlaylistMode();
                resources.repeatMode = Playlist.RepeatMode.OFF;
                // The class name as id lets isSamePlaylist match this playlist against the one the
                // service holds after recreation.
                resources.id = getClass().getName();
                playlist = resources.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Only a fresh start recomputes these flags; after recreation they come from saved
            // state.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio76618_track_types, R.array.Radio76618_track_files);
            }
            // The spinner is requested now; if the menu does not exist yet, showRefreshAction
            // records the request for onCreateOptionsMenu.
            if (Radio76618_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks applyToolbarTheme to take the colors from the toolbar theme until a palette
        // color arrives.
        applyToolbarTheme(-1);
    }

    /**
     * Keeps share as an always-visible action, or removes it. It keeps the refresh item only when
     * the playlist is expandable, and stores that item so later spin requests can reach it. A spin
     * requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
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
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * All shuffle and repeat choices live in this named preferences file, separate from the
     * per-activity file used for list position.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.dorvavia.Disco.Radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Creates the adapter on first use or gives the current playlist to the existing one, restores
     * the saved scroll position, and starts a cache sync when the cache is bound. Then it runs any
     * pending autoplay, provided both playlist and service are present.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio76618);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The stored scroll position comes from this activity's own preferences, written by
        // savePlaybackState; it defaults to the top.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int savedPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedPosition);
            }
        }
        if (cacheService != null) {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }

        // Without a playlist or service the autoplay fields stay set, so onServiceConnected can
        // act on them later.
        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
            // Autoplay starts only when the service is stopped, or paused on another playlist. It
            // never interrupts a track already playing, or one paused on this playlist.
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isCurrent)) {
                playTrack(autoPlayTrack);
            }
            // The requested track is used up even when playback was left alone, so it cannot fire
            // later.
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isCurrent)) {
                playTrack(0);
            }
        } else {
            return;
        }
        autoPlayPending = false;
    }

    /**
     * Returns the stored shuffle mode first, then this playlist's, then the service's, and
     * SEQUENTIAL when none of these exist.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPrefs();
        String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (saved != null) {
            mode = Playlist.ShuffleMode.valueOf(saved);
        }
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

    /**
     * Stores the first fully visible row in the per-activity preferences, with -1 (no such row)
     * saved as 0, together with the playlist's playback state name and current index. Nothing is
     * written before the layout manager exists.
     */
    private void savePlaybackState() {
        int index = 0;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The check used throughout: the service is bound and plays a playlist equivalent to this one.
     * It decides whether buttons, broadcasts and row actions reach the service or stay local.
     */
    private boolean isPlaybackOwned() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before Android M write-settings access is granted at install, so only M and later ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Handles the return from the system write-settings screen. If access is now granted, the
     * stored request moves on to the storage-permission step; otherwise it is dropped. The
     * superclass still sees every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    setAsWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as having phone service; only a reported phone type of
     * NONE counts as no phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * If the menu is not built yet, the request is kept in refreshSpinning for onCreateOptionsMenu
     * to replay.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the spinner if the item exists and always clears the deferred request, so a later
     * menu build does not start it again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Brings the title, time and play/pause buttons in line with the service, but only while the
     * service plays this playlist. The title is set only when no title view is cached, which holds
     * after onStop, after playTrack, or before the first lookup.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlaybackOwned()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                String timeString = "0:00";
                if (position != -1) {
                    timeString = TimeFormatter.format(position);
                }
                setTimeText(timeString);
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing before posting keeps a single progress chain even when this
                        // runs several times within a second.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * The intent carries only the file name; the playlist itself reaches the manager through
     * setCurrentPlaylist, which is called before the service is started.
     */
    private void savePlaylist() {
        Intent message = new Intent("com.dorvavia.Disco.Radio.Radio76618.PlaylistManager.action.SAVE", null, this,
                Radio76618_PlaylistManager.class);
        message.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76618_playlist.json");
        Radio76618_PlaylistManager.setCurrentPlaylist(playlist);
        startService(message);
    }

    /**
     * First permission step: records the request, then offers the system screen where the user can
     * let this app write settings. The outcome arrives in onActivityResult under
     * REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = index;
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        DialogInterface.OnClickListener choiceListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package URI opens the write-settings page for this app.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dorvavia.Disco.Radio"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                choiceListener, cancelListener);
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. It first publishes a seed playlist carrying name, source, modes and id. The
     * result arrives as PLAYLIST_EXPANDED, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent message = new Intent("com.dorvavia.Disco.Radio.Radio76618.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio76618_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio76618/radio_playlist_404187_432666_76618";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio76618_PlaylistManager.setCurrentPlaylist(expander.build());
        message.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio76618_track_files);
        message.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio76618_track_titles);
        message.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio76618_track_descriptions);
        message.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio76618_track_types);
        message.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76618_playlist.json");
        // Because the manager saves after expanding, the PLAYLIST_EXPANDED handler does not send
        // its own save.
        message.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(message);
        showRefreshAction();
    }

    /**
     * Stops any running lookup and drops the service reference, so a late callback cannot act on
     * this activity's playback.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options-menu actions. Actions left unhandled here, shuffle included, fall through to
     * the superclass, whose answer becomes the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean actionHandled = true;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            // This action only ever shows the no-current-track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.share: {
                String shareText = "";
                // The service's now-playing text is preferred even when it plays another playlist,
                // followed by the URI when it is shareable. Without a service track, the
                // playlist's current item is used through buildListeningText.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildListeningText(playlist.getCurrentItem());
                }

                // An empty text falls back to naming the station.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            StationNames.getName(this, stationId));
                }
                Intent msg = new Intent(Intent.ACTION_SEND);
                msg.setType("text/plain");
                msg.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(msg);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent msg = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(msg);
                }
                break;
            }
            // Repeat items change anything only when a playlist exists; otherwise the superclass
            // gets the item.
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    switch (item.getItemId()) {
                        case R.id.repeat_mode_off:
                            repeatMode = Playlist.RepeatMode.OFF;
                            break;
                        case R.id.repeat_mode_single:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            break;
                        default:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    }
                    setRepeatMode(repeatMode, null);
                } else {
                    actionHandled = false;
                }
                break;
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                switch (item.getItemId()) {
                    case R.id.shuffle_mode_on:
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        break;
                    default:
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
                setShuffleMode(shuffleMode, null);
                // the base class still gets to handle shuffle items
                actionHandled = false;
                break;

            // The list position is saved before expanding, so refreshPlaylistAdapter can scroll
            // back to it when the new playlist arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            default:
                actionHandled = false;
                break;
        }
        if (!actionHandled) {

            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
            return true;

        } else {
            return true;
        }
    }

    /**
     * Saving on every pause keeps the stored list position current before the activity may be
     * stopped or killed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retaining = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean b =  super.onPrepareOptionsMenu(menu);

        return b;
    }

    /**
     * The request code is the menu group. pendingRingtoneType carries the track index saved in
     * setAsWithPermission. A denied permission or an unknown code never reaches the install step,
     * and the pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_GROUP_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks a configuration-change retain. onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Runs on every showDialog. For the info dialog it copies the stored fields into the view; for
     * the progress dialog it starts the lookup that fits the item's type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section (artist, album, year, stream, description) hides its heading,
                // divider line and text together when its value is empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv;
                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String titleText;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText = trackInfoTitle;
                        } else {
                            titleText = getString(R.string.track_has_no_title);
                        }
                        tv.setText(titleText);
                    }

                    View divider = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    divider = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    divider = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    divider = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    divider = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it happens after the text is laid out;
                                // an immediate scrollTo would use the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            // A live stream is looked up with StreamInfoTask, unless its URI failed last time. An
            // asset is read with MetadataLoader, and any other item with FileInfoTask. Each path
            // ends by showing the info dialog, or by removing the progress dialog when the lookup
            // cannot start.
            case DIALOG_TRACK_INFO_IN_PROGRESS: {
                final AudioItem playing = trackInfoItem;
                if (playing != null) {
                    if (playing.type.isLiveStream()) {
                        // A URI that failed last time skips the network and shows the dialog at
                        // once with empty stream info.
                        if (isNewFailedHtml(playing.uri)) {
                            trackInfoItem = playing;
                            StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                                @Override
                                public void onResult(StreamInfo streamInfo) {
                                    // An empty result records the URI so the next request skips
                                    // the lookup; either way the dialog then opens through
                                    // showTrackInfo.
                                    if (trackFailedStreams
                                            && (streamInfo == null || streamInfo == StreamInfo.empty())) {
                                        lastFailedHtml = playing.uri;
                                    }
                                    showTrackInfo(playing, streamInfo);
                                }

                                @Override
                                public void onError(String url, int errorCode) {
                                    // A failed lookup is followed by an empty answer in onResult,
                                    // which records the URI.
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(listener);
                            infoTask = task;
                            task.execute(playing.uri);
                        } else {
                            showTrackInfo(playing, StreamInfo.empty());
                        }
                    } else {
                        trackInfoItem = playing;
                        // Title and description come from the item; artist, album and year come
                        // from the loaded track info.
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_IN_PROGRESS);
                                        }
                                    });
                                }
                                // Title and description come from the item; without track info,
                                // artist, album and year are blanked.
                                trackInfoTitle = playing.title;
                                trackInfoArtist = (trackInfo != null) ? trackInfo.artist : "";
                                trackInfoAlbum = (trackInfo != null) ? trackInfo.album : "";
                                trackInfoYear = (trackInfo != null) ? trackInfo.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = playing.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        if (playing.isAsset()) {
                            MetadataLoader loader = new MetadataLoader(listener);
                            infoTask = loader;
                            try {
                                String filename = playing.uri;
                                // Asset paths are prefixed with the playlist folder when it is
                                // set, for example folder "audio" and uri "a.mp3" open
                                // "audio/a.mp3".
                                String folderName = playlist != null ? playlist.folder : null;
                                if (folderName != null && !"".equals(folderName)) {
                                    filename = folderName + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                loader.execute(afd);
                            } catch (IOException e) {
                                // When the asset cannot be opened, the lookup is dropped and the
                                // progress dialog is removed without showing an info dialog.
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_IN_PROGRESS);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(listener);
                            infoTask = task;
                            task.execute(playing.uri);
                        }
                    }
                } else {
                    // With no item to look up, the removal is posted so it runs after the current
                    // showDialog call has finished.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_IN_PROGRESS);
                            }
                        });
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * For a manager-driven playlist, coming back to the foreground refreshes the ads and checks
     * the manager's saved status: EXPANDED asks for a new expansion, SAVED reloads with the
     * one-day maximum age, and other statuses leave the playlist alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio76618_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the lookup in progress, the last failed stream, the info-dialog fields and state, the
     * refresh flags and the title, so onCreate can rebuild the screen.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog shows; otherwise the last stored value
        // is not written to the bundle.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // The bind sends the START action with the player-type extra; the flags keep a pending
        // bind from being repeated.
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent intent = new Intent("com.dorvavia.Disco.Radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start, and its connection callback starts a sync
        // task.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and sets
        // the field back to null, so starts and stops stay paired.
        if (audioReceiver == null) {
            IntentFilter stateIntentFilter = new IntentFilter("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED");
            stateIntentFilter.addAction("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateIntentFilter.addAction("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED");
            stateIntentFilter.addAction("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED");
            stateIntentFilter.addAction("com.dorvavia.Disco.Radio.broadcast.ERROR");
            stateIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, stateIntentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter(
                    "com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter(
                    "com.dorvavia.Disco.Radio.Radio76618.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction(
                    "com.dorvavia.Disco.Radio.Radio76618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction(
                    "com.dorvavia.Disco.Radio.Radio76618.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction(
                    "com.dorvavia.Disco.Radio.Radio76618.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.dorvavia.Disco.Radio.Radio76618.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
            }
        }
        // Until the new connection arrives this uses any service reference left from before.
        // Without one, isPlaybackOwned is false and nothing changes.
        refreshPlaybackUi();
    }

    /**
     * Saves a manager-driven playlist unless the manager is busy, stops the sync task, unbinds
     * both services, unregisters the three receivers, stops the progress updates and the blink,
     * and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // No save is sent while the manager is saving or expanding, so two saves are never queued.
        if (playlistExpandable) {
            if (!Radio76618_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both binding flags are reset together, so the next onStart binds again.
        if (audioBound) {
            unbindService(playerConnection);
            audioBound = false;
            audioBinding = false;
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

        // The progress updates and the blink stop here; onStart and onServiceConnected start them
        // again.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (blinkController != null) {
            blinkController.stop();
        }

        // Dropping these views makes the setters look them up again, and makes refreshPlaybackUi
        // reset the title after the restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

}
