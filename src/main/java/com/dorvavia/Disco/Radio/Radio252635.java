/*
 * Runs a radio playlist screen. It builds or loads a playlist of audio items, shows it in a
 * RecyclerView, and drives playback by sending start intents to AudioService while reading
 * playback state back from local broadcasts. onStart binds AudioService and AudioCacheService and
 * registers three broadcast receivers, and onStop undoes all of that, so any code that reaches
 * audioService or cacheService must handle null between those calls. Loading, expanding and saving
 * the playlist run in Radio252635_PlaylistManager, which hands its result back through a static
 * slot and then a broadcast. A per-track context menu and a two-stage dialog (progress first, then
 * info) fetch track metadata on background tasks, and CacheSyncTask reconciles each entry's cache
 * state with the files on disk.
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
import android.graphics.Color;
import android.graphics.PorterDuff;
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

import com.dorvavia.Disco.Radio.AudioService.PlaybackState;
import com.dorvavia.Disco.Radio.Playlist.AdvanceReason;
import com.dorvavia.Disco.Radio.Playlist.PlaylistSource;
import com.dorvavia.Disco.Radio.Playlist.RepeatMode;
import com.dorvavia.Disco.Radio.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons, and also the item-click and
 * context-menu callback for AudioListAdapter, so one instance handles every user action on this
 * screen.
 */
public class Radio252635 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    //region Variables
    private static boolean initialFlag = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable is its only
     * caller here.
     */
    private static ParentChecker appHelper = new ParentChecker();
    /**
     * Holds the last status bar color delivered to onToolbarSwatchReady, which also paints it
     * behind the music controls.
     */
    private int toolbarColor;
    /**
     * Mirrors the text last passed to setTrackTitle; it is saved and restored across recreation,
     * and the Stopped and now-playing handlers compare it with the no_track string to decide
     * whether to blank the title.
     */
    private String statusText;

    /**
     * -1 means unset, and onCreate then fills it from StationNames.getDefaultIndex; the value is
     * passed to StationNames.getName to build fallback share text.
     */
    private int accentColor = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * pendingPermissionType is the requested sound kind (1 ringtone, 2 notification, 3 alarm) and
     * pendingRequestCode is the playlist index, kept while a permission prompt or the system
     * settings screen is open; -1 in both means nothing is pending, and each path that ends a
     * request resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingRequestCode = -1;

    /**
     * Reused by showToast, so quick repeated messages replace the visible text instead of queueing
     * new toasts.
     */
    private Toast toast = null;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Playlist playlist;
    /**
     * The latest cache sync run; onStop cancels it so onPostExecute does not redraw a stopped
     * screen.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheSession pendingRequest;
    private boolean cacheBound;
    /**
     * Keeps white's RGB and lowers alpha to 0xdf (223 of 255, about 87% opacity); the toolbar text
     * color starts the same, and applyToolbarColors overwrites both.
     */
    private int textColor = Color.WHITE & 0xdfffffff;
    private int toolbarTextColor = Color.WHITE & 0xdfffffff;

    /**
     * serviceBound is set by the connection callback and serviceStarting by the code that calls
     * bindService; onStart checks both so a bind that is still connecting is not requested twice.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * These three flags gate both the context menu entries for ringtone, notification and alarm
     * sounds and the handlers for those entries.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean configChanging;

    /**
     * True when the playlist comes from the playlist manager (loaded from its saved file or
     * expanded) instead of being built straight from resources; it controls saving in onStop and
     * reloading in onRestart, and is saved in the instance state.
     */
    private boolean playlistExpandable;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * shareEnabled gates the share entry of the item context menu; showShareAction decides whether
     * the options menu keeps its share item, pinned as an always-shown action.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Non-null only when refreshNeeded was true at the last onCreateOptionsMenu; expanding its
     * action view is how refresh progress is shown.
     */
    private MenuItem refreshMenuItem;


    /**
     * The track info dialog reads these fields in onPrepareDialog instead of taking arguments, and
     * onSaveInstanceState persists them so a rotated screen can show the same content again.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info is being fetched and the task fetching it; the progress dialog's cancel
     * listener and onDestroy cancel the task and clear both.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * The last stream URL whose status query failed with no server or no stats page; volatile, so
     * a write made on another thread is seen when the UI thread next reads it.
     */
    volatile String lastBadHtml;
    /**
     * autoPlayTrack comes from the launching intent's AutoPlayTrack extra, -1 meaning none;
     * whichever of onServiceConnected or refreshPlaylistView first has both a playlist and the
     * service consumes it and resets it.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * progressWhenReady remembers that refresh progress should show once the options menu exists;
     * refreshNeeded decides whether the menu keeps its refresh item at all.
     */
    private boolean progressWhenReady;
    private boolean refreshNeeded;

    private boolean blinkVisible = false;

    /**
     * Created with no Looper argument while the activity is constructed on the main thread, so it
     * posts to the main thread; background task callbacks use it to touch dialogs and fields
     * safely on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Screen rotation read once in onCreate from the default display.
     */
    private int displayRotation = -1;

    /**
     * View references are filled lazily by findViewById the first time they are needed; onStop
     * drops trackTitleView and seekBar so they are looked up again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    /**
     * While playback is paused the timer runs this tick, making the current-time text flash; every
     * caller that stops the timer also forces the text visible, because the last tick may have
     * left it hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public final void run() {
            if (timeCurrentView != null) {
                // The flag is applied and then inverted, so consecutive ticks alternate between
                // visible and invisible.
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    //endregion

    //region Dialogs
    @Override protected Dialog onCreateDialog(int dialogId) {
        // Dialog 2 is the track info dialog and dialog 3 is the indeterminate progress shown while
        // info is fetched; onPrepareDialog fills 2 and, for 3, starts the fetch.
        switch (dialogId) {
            case 2:
                // Kept in a field because onPrepareDialog and onSaveInstanceState both look up
                // child views inside this layout.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // Both the OK button and cancelling clear showingTrackInfo, so a later
                        // save does not record the dialog as open.
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup, drops the pending item,
                // and discards the cached dialog instance, so the task's later result does not
                // open the info dialog for a cancelled request.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(dialogId);
        }
    }

    /**
     * The platform calls this on every showDialog, so showDialog(3) is what starts a metadata
     * lookup; callers must set pendingItem before calling it, and the lookup ends by calling
     * showDialog(2) with the track fields filled.
     */
    @Override protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case 2:
                // Nothing is filled unless showingTrackInfo is set and the layout was inflated in
                // onCreateDialog.
                if (showingTrackInfo && trackInfoView != null) {
                    boolean visible;
                    TextView v = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (v != null) {
                        // An empty or null title falls back to the track_has_no_title string, so
                        // the title row is never blank.
                        v.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
                    }

                    // Each section is a heading, a separator line and a text view; all three are
                    // shown when the value is non-empty and all three are set GONE otherwise, so
                    // text left from a previous track cannot stay visible.
                    View label = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView content = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    visible = false;
                    if (trackArtist != null && trackArtist.length() > 0) visible = true;
                    if (visible) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackArtist);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }

                    // Album section, same visible-or-gone rule as the artist section.
                    label = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    content = (TextView)trackInfoView.findViewById(R.id.album_text);
                    visible = false;
                    if (trackAlbum != null && trackAlbum.length() > 0) visible = true;
                    if (visible) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackAlbum);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }

                    // Year section, same visible-or-gone rule.
                    label = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    content = (TextView)trackInfoView.findViewById(R.id.year_text);
                    visible = false;
                    if (trackYear != null && trackYear.length() > 0) visible = true;
                    if (visible) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackYear);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }

                    // Stream status section; only stream lookups fill trackShoutcast, file lookups
                    // set it to an empty string so it hides.
                    label = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    content = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    visible = false;
                    if (trackShoutcast != null && trackShoutcast.length() > 0) visible = true;
                    if (visible) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackShoutcast);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }

                    // Description section; besides the visible-or-gone rule it restores the saved
                    // scroll offset when shown.
                    label = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    content = (TextView)trackInfoView.findViewById(R.id.description_text);
                    visible = false;
                    if (trackDescription != null && trackDescription.length() > 0) visible = true;
                    if (visible) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackDescription);
                            content.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting defers scrollTo until the new text has been laid out;
                                // scrolling at once would use the old content height and could
                                // clamp the offset. After a rotation this brings back the position
                                // saved in onSaveInstanceState.
                                scrollView.post(new Runnable() {
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }
                    return;
                }
                return;

            case 3:
                // Copied to a final local so the anonymous callbacks below capture this item even
                // if pendingItem changes later.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams are queried for their server status page; other items are read
                    // for embedded tags.
                    if (item.type.isLiveStream()) {
                        // hasNewHtml is false when this URL is the one that last failed
                        // permanently, and then the dialog opens at once with empty stream info
                        // instead of querying again.
                        if (hasNewHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.ResultListener() {
                                public final void onResult(StreamInfo info) {
                                    // Any non-empty result clears the remembered bad URL, so a
                                    // server that comes back is queried normally afterwards.
                                    if (info != StreamInfo.empty()) {
                                        lastBadHtml = null;
                                    }
                                    showTrackInfo(item, info);
                                }

                                public final void onError(String url, int code) {
                                    // The bad uri is remembered so the next request for the same
                                    // stream skips the query. Only codes -1 and -3 keep it; a
                                    // timeout (-2) may be asked again.
                                    if (code == StreamInfoTask.ERROR_NO_SERVER || code == StreamInfoTask.ERROR_NOT_STATS_PAGE) {
                                        lastBadHtml = url;
                                    }
                                }
                            });
                            // Stored so the progress dialog's cancel listener and onDestroy can
                            // cancel the query.
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, StreamInfo.empty());
                        return;
                    } else {
                        pendingItem = item;
                        // Shared by the asset and file paths below. It clears the pending fields,
                        // then posts to the main thread, where dialogs may be touched; nothing is
                        // posted once the activity is finishing. A null info still opens the
                        // dialog with the item's title and description and empty tag fields.
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            public final void onTrackInfo(TrackInfo info) {
                                pendingTask = null;
                                pendingItem = null;
                                if (!isFinishing() && handler != null) {
                                    final TrackInfo trackInfo = info;
                                    handler.post(new Runnable() {
                                        public final void run() {
                                            if (trackInfo != null) {
                                                // The progress dialog is removed before the info
                                                // dialog is shown, so the next request gets a fresh
                                                // progress dialog and runs its onPrepareDialog
                                                // again.
                                                removeDialog(3);
                                                showingTrackInfo = true;

                                                trackTitle = item.title;
                                                trackArtist = trackInfo.artist;
                                                trackAlbum = trackInfo.album;
                                                trackYear = trackInfo.year;
                                                trackShoutcast = "";
                                                trackDescription = item.description;
                                                trackInfoScrollY = 0;
                                                showDialog(2);
                                                return;
                                            }
                                            removeDialog(3);
                                            showingTrackInfo = true;
                                            trackTitle = item.title;
                                            trackArtist = "";
                                            trackAlbum = "";
                                            trackYear = "";
                                            trackShoutcast = "";
                                            trackDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        // Bundled assets are opened through AssetManager.openFd; the playlist
                        // folder, when set, is prefixed, so folder "music" and uri "a.mp3" open
                        // "music/a.mp3".
                        if (item.isAsset()) {
                            MetadataLoader metadataLoader = new MetadataLoader(listener);
                            pendingTask = metadataLoader;
                            String uri = item.uri;
                            String path = (playlist != null) ? playlist.folder : null;
                            if (!(path == null || "".equals(path))) {
                                uri = path + "/" + uri;
                            }
                            try {
                                metadataLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                                return;
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public final void run() {
                                            removeDialog(3);
                                            showingTrackInfo = true;
                                            trackTitle = item.title;
                                            trackArtist = "";
                                            trackAlbum = "";
                                            trackYear = "";
                                            trackShoutcast = "";
                                            trackDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showDialog(2);
                                        }
                                    });
                                    return;
                                }
                                return;
                            }
                        }

                        // Items that are not assets are passed by uri to FileInfoTask, which
                        // reports through the same callback.
                        FileInfoTask fileInfoTask = new FileInfoTask(listener);
                        pendingTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                }

                // With no pending item the progress dialog is swapped for an info dialog whose
                // fields are all blank, so the user is not left on a spinner.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public final void run() {
                            removeDialog(3);
                            showingTrackInfo = true;
                            trackTitle = "";
                            trackArtist = "";
                            trackAlbum = "";
                            trackYear = "";
                            trackShoutcast = "";
                            trackDescription = "";
                            trackInfoScrollY = 0;
                            showDialog(2);
                        }
                    });
                }
        }
    }

    /**
     * Receives stream status on whatever thread the task reports on, clears the pending fields,
     * and posts the dialog swap to the main thread; the fields it sets are the ones
     * onPrepareDialog reads for dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingItem = null;
        Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // StreamInfo.empty() is compared by identity, so only that shared instance
                    // counts as no data.
                    if (info != null && info != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // The song title goes below the station title after a blank line; for
                            // item "Station" and song "Tune" the title is "Station", two line
                            // separators, then "Tune". An empty song title leaves only the station
                            // title.
                            trackTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        // A non-zero status selects the "online" text. Listener counts are
                        // shown as current and unique.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackTitle = item.title;
                    }

                    // Stream lookups have no artist, album or year, so those sections are cleared
                    // and hidden.
                    trackAlbum = "";
                    trackArtist = "";
                    trackYear = "";
                    trackShoutcast = shoutcast;
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; cancelling
     * through back or an outside tap goes to cancelListener, so every way out of the dialog
     * reaches a handler.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    //endregion

    //region ServiceConnection and Receivers

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Keeps the UI and the service on one playlist. The service gets this screen's playlist
        // when it has none, and this screen adopts the service's instance when both describe the
        // same playlist, so the row highlights follow the live playback index. Autoplay requested
        // before the bind runs here.
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference whose get() yields the service; the null checks below
            // guard against it being empty.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            syncPlaybackUi();
            // A service already paused on this playlist starts the blinking time at once, since no
            // STATE_CHANGED broadcast will arrive for that state.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                // An empty service gets this playlist without autoplay; the playlist is only
                // installed, not started.
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(Radio252635.this.playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlayOnLoad(false);
                } else if (Radio252635.this.playlist.isSamePlaylist(playlist)) {
                    Radio252635.this.playlist = playlist;
                    audioService.playerType = 3;
                    audioService.setAutoPlayOnLoad(false);
                    AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // An explicit track from the launching intent wins over autoPlayPending; both
                // flags are cleared after either one runs, so autoplay happens once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only serviceBound is cleared; the audioService field keeps its last value.
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // The service reference is set before the sync task starts, because CacheSyncTask returns
        // early when cacheService is null.
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.prefetch("Radio252635_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio252635.this;
            cacheSyncTask.execute();
        }

        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingRequest = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Translates AudioService broadcasts into control, title and time updates, and ignores every
     * broadcast while the service is on a different playlist, so another screen's playback cannot
     * change this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra is the enum constant's name, and valueOf maps it back.
                PlaybackState state = PlaybackState.valueOf(intent.getStringExtra("com.dorvavia.Disco.Radio.extra.STATE"));
                intent.getIntExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 0);
                switch (state) {
                    // Preparing shows the pause button, stops blinking and resets seek bar and
                    // time to zero before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Paused shows the play button and starts the flashing time display; the next
                    // Playing, Preparing or Stopped state stops it.
                    case Paused:
                        updateControlButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    // Stopped resets progress and buttons; the seek bar is looked up first because
                    // onStop drops the field.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControlButtons(false);

                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked unless it already shows the no_track text, so that
                        // placeholder survives a stop.
                        String maybe = statusText;
                        if (maybe != null && !maybe.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing reruns syncPlaybackUi, which also restarts the one-second progress
                    // updates.
                    case Playing:
                        syncPlaybackUi();
                        updateControlButtons(true);

                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                }

                // Every state change redraws all rows so the per-row playback indicators follow
                // the new state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED".equals(action)) {
                // The same position value drives both the seek bar and the time text; without a
                // seek bar only the text is updated.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }

            } else if ("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track placeholder. While the service is stopped, text
                // is blanked unless the screen already shows the placeholder, matching the Stopped
                // branch above.
                String nowText = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT");
                if (nowText == null || nowText.length() == 0) {
                    nowText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped) {
                    String maybe = statusText;
                    if (maybe != null && !maybe.equals(getString(R.string.no_track))) {
                        nowText = "";
                    }
                }
                setTrackTitle(nowText);

            } else if ("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.dorvavia.Disco.Radio.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title area; a broadcast without a message changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Walks the playlist on a background thread and brings each entry's cache state in line with
     * the files on disk and with what the service is playing. It returns a Boolean that is true
     * when any entry changed, and onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio252635 activity;

        @Override
        protected final Object doInBackground(Object[] arrobject) {
            boolean bl;
            boolean changed = false;
            // Activity fields are read once at the start, so a playlist swapped in later is not
            // seen by this run.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            // Without a playlist or a bound cache service there is nothing to reconcile and the
            // result is false.
            if (playlist == null || activity.cacheService == null) {
                if (playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                return new Boolean(false);
            }
            // Read once; queued downloads are only re-enqueued while downloads are allowed.
            boolean isOnline = NetworkState.isDownloadAllowed();
            if (audioService != null) {
                boolean checkResult;
                // bl is true when the service plays this playlist; audioItem is then its current
                // item, otherwise the empty item, so the isSameAs test below cannot match
                // anything.
                bl = playlist.isSamePlaylist(audioService.getPlaylist());
                AudioItem audioItem = bl ? audioService.getCurrentItem() : AudioItem.empty();
                int playlistLength = playlist.size();
                int i = 0;
                // Cancellation is checked before each item, so onStop ends the walk within one
                // item.
                while (i < playlistLength && !this.isCancelled()) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        boolean equal = item.isSameAs(audioItem);
                        if (activity.cacheService.contains(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // A pinned entry keeps its pin only while its cached file still
                            // exists. Otherwise the pin is dropped.
                            if (cacheItem.cached) {
                                checkResult = activity.cachedFileExists(cacheItem.fileName);
                                if (!checkResult) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                checkResult = activity.cachedFileExists(cacheItem.fileName);
                                if (checkResult) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState curState = cacheItem.state;
                            // Queued entries are handed to the download queue again, but only
                            // downloadable items that are not live streams.
                            if (isOnline && curState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.enqueueDownload(item.uri);
                                }
                            } else if (curState == CacheItem.CacheState.PLAYING || curState == CacheItem.CacheState.STREAMING) {
                                if (!bl || !equal) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current item gets STREAMING or PLAYING from the service's live
                        // state, or PAUSED; when the service is stopped its entry is left as it
                        // is.
                        if (bl && equal) {
                            checkResult = audioService.isPlaying();
                            if (checkResult) {
                                boolean isStream = audioService.isStreaming();
                                AudioCacheService audioCacheService = activity.cacheService;
                                CacheItem.CacheState cacheState = isStream ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                audioCacheService.setItemStatus(uri, cacheState);
                                changed = true;
                            } else if (audioService.isPaused()) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                    ++i;
                }
            } else {
                int playlistLength = playlist.size();
                int i = 0;
                while (i < playlistLength && !this.isCancelled()) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        if (activity.cacheService.contains(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.cached) {
                                boolean fileExists = activity.cachedFileExists(cacheItem.fileName);
                                if (!fileExists) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else {
                                bl = cacheItem.state == CacheItem.CacheState.DOWNLOADED;
                                if (bl) {
                                    boolean fileExists = activity.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                    ++i;
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled run or one that changed nothing leaves the list alone.
         */
        @Override
        protected final void onPostExecute(Object object) {
            Boolean bl = (Boolean)object;
            if (!this.isCancelled() && bl.booleanValue() && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Reacts to the playlist manager's results. A loaded or expanded playlist replaces the local
     * one, keeps the user's repeat and shuffle modes, is synced with the service, and is shown; a
     * missing file starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorvavia.Disco.Radio.Radio252635.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or plays the old local one, which decides whether the service is handed
                // the new instance below.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat mode is carried over from the playlist being replaced; shuffle comes from
                // getShuffleMode, whose saved preference wins.
                RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio252635_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The order matters: the service's position is copied in before the list is
                    // redrawn and before the playlist is saved, so the saved file and the
                    // highlighted row carry that position.
                    restorePlaylistState(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType= 3;
                    }
                    syncPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.dorvavia.Disco.Radio.Radio252635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt by expansion; the manager
                // answers with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.dorvavia.Disco.Radio.Radio252635.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio252635_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The same replacement as for a loaded playlist, but without a save here,
                    // because expandPlaylist asks the manager to save after expanding.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restorePlaylistState(playlist);
                    refreshPlaylistView();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType= 3;
                    }
                }
                // Refresh progress ends whether or not the expanded playlist arrived.
                hideRefreshItem();
            } else if ("com.dorvavia.Disco.Radio.Radio252635.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.dorvavia.Disco.Radio.Radio252635.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus status;
                // The status extra is a PlaylistStatus name; only a failed expansion has a visible
                // effect, which is ending the refresh progress.
                String stat = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS");
                if (stat != null) {
                    status = PlaylistStatus.valueOf(stat);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                    }
                }
            }
        }
    }

    //endregion

    //region Overridden methods
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The menu item id is the playlist position and the group id is the action, as set up in
     * onCreateItemContextMenu; an id of -1 or an unknown group goes to super, and every handled
     * group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Sound groups 1 to 3 share one flow: without WRITE_SETTINGS the system
                    // settings screen is requested first, and onActivityResult continues into
                    // requestAndSetSound after it returns.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestAndSetSound(1, index);
                        } else {
                            requestWriteSettingsAndSet(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestAndSetSound(2, index);
                        } else {
                            requestWriteSettingsAndSet(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestAndSetSound(3, index);
                        } else {
                            requestWriteSettingsAndSet(3, index);
                        }
                    }
                    break;
                case 4:
                    // Sharing sends plain text built by describeNowPlaying for the chosen row,
                    // falling back to the station name; a missing playlist or item shows a toast
                    // and starts nothing.
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem found = playlist.getItem(index);
                            if (found != null) {
                                String description = describeNowPlaying(found);
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    // Sets the item and opens the progress dialog, whose onPrepareDialog starts
                    // the metadata lookup.
                    if (playlist != null) {
                        AudioItem found = playlist.getItem(index);
                        if (found != null) {
                            found.type.isLiveStream();
                            pendingItem = found;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Downloads the item and plays it when the download finishes. A PLAY intent
                    // for AudioService carrying the track index, playlist id, manager prefix,
                    // title and a pending playlist-load intent is wrapped in a PendingIntent and
                    // handed to the cache download.
                    if (playlist != null) {
                        AudioItem nextItem = playlist.getItem(index);
                        if (nextItem != null && nextItem.isDownloadable() && !nextItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator, so
                            // this one and the load intent below stay distinct rather than
                            // matching and reusing an existing PendingIntent.
                            int targetId = IdGenerator.next();
                            Playlist activePlaylist = playlist;
                            String itemTitle = nextItem.title;
                            Intent autoPlayIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", index);
                            autoPlayIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
                            if (activePlaylist != null) {
                                autoPlayIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_ID", activePlaylist.id);
                            }
                            autoPlayIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio252635_PlaylistManager.getPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                autoPlayIntent.putExtra("com.dorvavia.Disco.Radio.extra.TITLE", itemTitle);
                            }
                            // The service can reload the saved playlist file through this pending
                            // load intent when it has no playlist in memory.
                            Intent loadIntent = Radio252635_PlaylistManager.createLoadIntent(this, "Radio252635_playlist.json");
                            autoPlayIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoPlayPending = PendingIntent.getService(this, targetId, autoPlayIntent, 0);
                            if (autoPlayPending != null) {
                                // With a bound cache service the download is requested directly;
                                // otherwise the same request goes out as a DOWNLOAD start intent
                                // with the autoplay flag and intent.
                                if (cacheService != null) {
                                    cacheService.download(nextItem.uri, false, true, autoPlayPending);
                                } else {
                                    Intent cacheIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", nextItem.uri);
                                    cacheIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT", autoPlayPending);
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
                    if (playlist != null) {
                        AudioItem allowedItem = playlist.getItem(index);
                        if (allowedItem != null && allowedItem.isDownloadable() && !allowedItem.type.isLiveStream()) {
                            // Queues a download with no autoplay, directly when the cache service
                            // is bound, otherwise by start intent.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(allowedItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", allowedItem.uri);
                                cacheIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs the bound cache service; without it nothing
                    // happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem scrolledItem = playlist.getItem(index);
                        if (scrolledItem != null) {
                            cacheService.cancelDownload(scrolledItem.uri);
                        }
                    }
                    break;
                case 14:
                // Both groups play the chosen track.
                case 15:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop apply only when the service is on this playlist and the row
                    // is its current track.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlayOnLoad(false);
                        Intent pausedIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pausedIntent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlayOnLoad(false);
                        Intent stoppedIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stoppedIntent);
                    }
                    break;
                case 18:
                    // Restart: the current track is replayed and its saved progress reset to zero;
                    // for any other row only the saved progress is reset, which needs the cache
                    // service. The list redraws when either happened.
                    if (audioService != null && playlist != null) {
                        boolean wasPlaying = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            wasPlaying = true;
                            audioService.playerType = 3;
                            audioService.setAutoPlayOnLoad(false);
                            audioService.replay();
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                            wasPlaying = true;
                        }
                        if (wasPlaying) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        // Deletes the cached copy, directly or through a DELETE start intent.
                        AudioItem removedItem = playlist.getItem(index);
                        if (removedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(removedItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", removedItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        // The lookup task is cancelled and references dropped so late callbacks find nothing
        // pending.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up controls and list, restores the dialog and status fields after recreation, takes
        // autoplay from the intent on a fresh start, and then obtains the playlist, unless the
        // playlist manager is already busy, in which case its broadcast brings the playlist later.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio252635_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            // The stub becomes the radio controls layout; setInflatedId(-1) (View.NO_ID) keeps the
            // stub's own id on the inflated view, and a failed inflate hides the stub.
            stub.setLayoutResource(R.layout.radio_controls);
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

        // Rows do not change the list's size, so setHasFixedSize lets the RecyclerView skip
        // relayout of the whole list on adapter changes.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = StationNames.getDefaultIndex(this);
        }

        boolean playerWasPlaying = false;
        if (savedInstanceState != null) {
            // These keys must match those written in onSaveInstanceState, including the
            // LastBad7Html spelling.
            boolean showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            AudioItem restoredItem = savedInstanceState.getParcelable("GettingTrackInfo");
            pendingItem = restoredItem;
            // A saved pending item also sets the local showingInfo flag that feeds
            // playerWasPlaying below.
            if (restoredItem != null) {
                showingInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the status text puts the last title back in the controls before the
            // service reconnects.
            String status = savedInstanceState.getString("StatusText");
            statusText = status;
            if (status != null) {
                setTrackTitle(status);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // playerWasPlaying takes the restored track-info flag; it selects the max age passed
            // to loadPlaylistFile.
            playerWasPlaying = showingInfo;
        }

        Intent intent = getIntent();
        // Only a fresh start reads the launch extras, so recreating the screen does not replay the
        // autoplay request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is loading or expanding, starting another request is skipped and its
        // broadcast delivers the playlist.
        if (!Radio252635_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio252635_track_types, R.array.Radio252635_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Asks the manager for the saved playlist file with a max age of zero when
                // playerWasPlaying is set, otherwise 86400000 ms, one day (24 × 60 × 60 × 1000).
                loadPlaylistFile(playerWasPlaying ? 0 : 86400000);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio252635/radio_playlist_404187_432666_252635";
                Playlist.PlaylistExpander withResources = expander.fromResources(this, R.array.Radio252635_track_files, R.array.Radio252635_track_titles, R.array.Radio252635_track_descriptions, R.array.Radio252635_track_types);
                withResources.source = PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = RepeatMode.OFF;
                withResources.id = getClass().getName();
                playlist = withResources.build();
                refreshPlaylistView();
            }
        } else {
            // During a manager operation a fresh start still needs to know whether the refresh
            // item belongs in the menu; after recreation the saved flags already hold it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio252635_track_types, R.array.Radio252635_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion in progress shows refresh progress, or marks it to show once the menu
            // exists.
            if (Radio252635_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change music volume on this
        // screen.
        setVolumeControlStream(3);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the text color from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is pinned as an always-shown action with its own icon, or removed.
        if (showShareAction) {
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
        // The refresh item is kept only when needed; a deferred progress request from
        // updateRefreshItem is applied now that the item exists.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                updateRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the already inflated menu to the base class through its three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles the options menu. Cases that set optionHandled return true; all others, including
     * the shuffle items, also go through super.onOptionsItemSelected.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean optionHandled = false;
        ShuffleMode shuffleMode = null;
        RepeatMode repeatMode = null;
        switch (id) {
            case R.id.goto_current_track:
                optionHandled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                optionHandled = true;
                // The scroll position is saved before the playlist is rebuilt, so
                // refreshPlaylistView can scroll back to it afterwards.
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Repeat items count as handled only when a playlist exists.
            case R.id.repeat_mode_all:
                repeatMode = RepeatMode.ALL_TRACKS;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    optionHandled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                repeatMode = RepeatMode.OFF;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    optionHandled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                repeatMode = RepeatMode.ONE_TRACK;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    optionHandled = true;
                    break;
                }
                break;
            // The share text uses the service's now-playing text when it has a track, plus the
            // current item's uri when it is shareable; for title "Tune" and uri "u" that is the
            // listening_to text for "Tune", a space, then "u". Without a service track the local
            // current item is described, and when nothing is found the station name is used.
            case R.id.share:
                optionHandled = true;
                String description = "";
                String title;
                if (audioService == null || !audioService.hasTrack()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        description = describeNowPlaying(playlist.getCurrentItem());
                    }
                } else {
                    title = audioService.getNowPlayingText();
                    if (!(title == null || title.length() <= 0 || title.equals(getString(R.string.no_track)))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem found = audioService.getCurrentItem();
                    if (found != null) {
                        if (found.hasShareableUri()) {
                            if (description.length() > 0) {
                                description = description + " ";
                            }
                            description = description + found.uri;
                        }
                    }
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", description);
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                // Both shuffle items write the mode and persist it without a toast.
                shuffleMode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.stop:
                optionHandled = true;
                // Stop goes through the service's stop action as a start intent, the same path as
                // the stop button.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
        }
        if (!optionHandled) {
            return super.onOptionsItemSelected(item) || false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and current track on every pause, so they survive the process
        // being killed.
        savePlaylistPosition();

        configChanging = false;
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound kind passed by requestAndSetSound, and pendingRequestCode
     * still holds the track index; kind 3 maps to type 4 exactly as on the direct path. Denial
     * starts nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingRequestCode, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingRequestCode, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingRequestCode, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending state is cleared whatever the outcome, so a later result cannot reuse an old
        // index.
        pendingPermissionType = -1;
        pendingRequestCode = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed playlists are refreshed on return: an EXPANDED status expands again,
        // and a SAVED one reloads the file if it is at most a day old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playliststatus = Radio252635_PlaylistManager.readStatus(this);
            if (playliststatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playliststatus == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is stored so onCreate can see that a lookup was running and keep the
        // info flag set.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the open dialog; when it is not showing, the old value is
        // not written and onCreate falls back to zero.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding with BIND_AUTO_CREATE creates the service when needed; the START action and
        // player type ride along on the bind intent.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent serviceIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the audio cache service, which the cache connection then syncs.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, and onStop nulls the fields,
        // so repeated starts do not register twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.Radio252635.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio252635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio252635.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio252635.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio252635.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Updates controls at once from an already bound service; on a fresh bind
        // onServiceConnected does the same later.
        syncPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves a manager-backed playlist unless the manager is already saving or expanding it.
        if (playlistExpandable && !Radio252635_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding resets both flags, so the next onStart binds again.
        if (serviceBound){
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Stop blinking and the progress updates; onServiceConnected starts them again
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (timeCurrentView != null) {
            // The progress runnable may have been posted on either view, so it is removed from
            // both.
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }

        // Views are looked up again after restart; a null trackTitleView also makes syncPlaybackUi
        // rewrite the title.
        trackTitleView = null;
        seekBar = null;

        // Ends refresh progress, since this screen no longer receives the manager's broadcast.
        hideRefreshItem();
    }

    /**
     * Play hands the local playlist to the service and asks it to play the current index. Pause
     * and stop go straight to the service. Prev and next go through the service only while it
     * plays this playlist; otherwise they move the local index and redraw. The shuffle and repeat
     * indicators cycle modes with a toast.
     */
    @Override public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    Intent playIntent;
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the requested index is 0.
                    playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent;
                    stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else {
                if (id == R.id.prev) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));

                    } else if (playlist != null) {
                        // The local index moves without starting playback.
                        playlist.previous();

                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (id == R.id.next) {

                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));

                    } else if (playlist != null) {
                        playlist.next(AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (id == R.id.indicator_shuffle) {
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the persisted
                    // mode.
                    if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                } else if (id == R.id.indicator_repeat) {
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a null mode counts
                    // as OFF.
                    RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                    }
                }
            }
        }
    }
    //endregion

    //region Misc
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with this activity and the fixed string
        // "material".
        return appHelper.isReachable(this, "material");
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE before setting a sound. The request is remembered in the
     * pending fields, a rationale dialog is shown when the platform asks for one, and with the
     * permission already granted the service starts at once and the pending fields are cleared.
     */
    private void requestAndSetSound(int type, int index) {
        pendingPermissionType = type;
        pendingRequestCode = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The sound kind doubles as the permission request code, which
                                // onRequestPermissionsResult maps back.
                                ActivityCompat.requestPermissions(Radio252635.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingRequestCode = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingRequestCode = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Kind 3 (alarm) is passed on as type 4, which getSoundTypeName treats as the alarm
            // sound.
            switch (type) {
                case 1:
                    startSetRingtoneService(index, 1);
                    break;
                case 2:
                    startSetRingtoneService(index, 2);
                    break;
                case 3:
                    startSetRingtoneService(index, 4);
                    break;
            }
            pendingPermissionType = -1;
            pendingRequestCode = -1;
        }
    }

    /**
     * Explains the need for WRITE_SETTINGS and, when accepted, opens the system screen for this
     * package with request code 50; declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsAndSet(int type, int index) {

        pendingPermissionType = type;
        pendingRequestCode = index;

        showPermissionRationale(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.dorvavia.Disco.Radio"));
                            // The result comes back through onActivityResult, which checks the
                            // setting again.
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingRequestCode = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingRequestCode = -1;
                }
            }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                // The settings screen returns no reliable result code, so canWrite is checked
                // again; if granted, the saved request continues into the storage permission step.
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingRequestCode != -1) {
                        requestAndSetSound(pendingPermissionType, pendingRequestCode);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingRequestCode = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Before API 23 WRITE_SETTINGS is granted at install time, so only newer versions need the
     * runtime check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * True when no TelephonyManager is available or it reports a phone type other than
     * PHONE_TYPE_NONE (0); startSetRingtoneService and the ringtone menu entry require it.
     */
    private boolean isNonGsmDevice() {
        boolean isNonGsm;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            isNonGsm = tm.getPhoneType() != 0;
        } else {
            isNonGsm = true;
        }

        return isNonGsm;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Also records the text in statusText, which is saved across recreation.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Builds share text: the title, then artist, album and year in parentheses when any exist,
     * then the uri when shareable, all inside the listening_to string. Title "Song", artist "A"
     * and year "1999" give "Song (A, 1999)"; with no title the uri alone is used.
     */
    private String describeNowPlaying(AudioItem item) {
        String description = "";
        if (item != null) {
            description = item.title;
            if (description != null && description.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(description);
                    // The local string is reused for the opening parenthesis; the builder already
                    // holds the title.
                    description = " (";
                    sb.append(description);
                    if (hasArtist) {
                        sb.append(artist);
                        if (hasAlbum) {
                            sb.append(", ");
                            sb.append(album);
                        }
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (hasAlbum) {
                        sb.append(album);
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else {
                        if (hasYear) {
                            sb.append(year);
                        }
                    }
                    sb.append(")");
                    description = sb.toString();
                }
                if (item.hasShareableUri()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description = description + item.uri;
                }
            } else {
                description = item.uri;
                if (description == null || description.length() <= 0) {
                    description = "";
                } else {
                    description = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Needs mounted external storage ("mounted" is Environment.MEDIA_MOUNTED), a playlist and a
     * valid index. Live streams are refused, and a ringtone (type 1) also needs isNonGsmDevice;
     * other sounds skip that check. The item, playlist folder and type go to SetRingtoneService.
     */
    private void startSetRingtoneService(int i, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(i) ? playlist.getItem(i) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (isNonGsmDevice() || type != 1) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the index first so the adapter and the service agree on the track. The adapter item
     * confirms the row exists; without it or without a service nothing starts. Clearing
     * trackTitleView makes syncPlaybackUi rewrite the title. When not bound, the play intent is
     * reused to bind, and onServiceConnected later syncs the UI.
     */
    private void playTrackAt(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }
        AudioItem audioItem = null;
        AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(i);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlayOnLoad(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", i);
            startService(playIntent);
            trackTitleView = null;
            if (!this.serviceBound) {
                serviceStarting = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlaybackUi();
        }

    }

    /**
     * Maps types 1, 2 and 4 to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int id;

        switch (type) {
            case 1:
                id = R.string.ringtone;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            case 4:
                id = R.string.alarm_sound;
                break;
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(id);
    }

    private static String getEventName() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }


    /**
     * Puts an empty expander-built playlist in the manager's static slot, then starts an EXPAND
     * action carrying the four resource array ids and the file name, with saving after expansion.
     * Refresh progress starts and ends when PLAYLIST_EXPANDED or an ERROR broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio252635.PlaylistManager.action.EXPAND", null, this.getApplicationContext(),
            Radio252635_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio252635/radio_playlist_404187_432666_252635";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio252635_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252635_track_files);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252635_track_titles);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252635_track_descriptions);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252635_track_types);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio252635_playlist.json");
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, so scroll state and row
     * views are kept. It starts a cache sync when the cache service is bound, scrolls to the saved
     * position, and runs any pending autoplay once the service is present.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio252635);
            playlistView.setAdapter(adapter);

        } else {
            AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Sync the entries' cache states with the cache service, when it is there.
        if (cacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }

        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            // The index saved by savePlaylistPosition, 0 when none was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay runs when the service is stopped, or is paused on some other playlist;
                // it never interrupts playback that is already running.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                // The explicit track is consumed even when the condition above skipped playback.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            } else {
                // With no autoplay request pending there is nothing to clear.
                return;
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPlayerPrefs() {
        // A private preferences file shared by name, separate from getPreferences, which holds the
        // scroll position.
        return getSharedPreferences("com.dorvavia.Disco.Radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Mode lookup order: the saved PLAYLIST_MODE preference, then the local playlist, then the
     * service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String savedMode = getPlayerPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state name and current index. commit writes synchronously, so the values are on
     * disk before onPause returns.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int firstCompletelyVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItem == -1) {
                firstCompletelyVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is present and plays a playlist that isSamePlaylist treats as
     * this one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The button is shown as playing only when the service plays this playlist, so another
     * screen's playback shows the play button here; play and pause are swapped by visibility and
     * stop is left alone.
     */
    private void updateControlButtons(boolean isPlaying) {
        if (isPlayingThisPlaylist() && isPlaying) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * Without a menu item yet, progressWhenReady stays true so onCreateOptionsMenu starts the
     * progress later; with one, the progress shows now and the flag is cleared.
     */
    private void updateRefreshItem() {
        boolean deferProgress;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            deferProgress = false;
        } else {
            deferProgress = true;
        }
        progressWhenReady = deferProgress;
    }

    /**
     * Also clears the deferred flag, so a menu created later shows no progress.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * False for a null uri or for the last URL that failed permanently; true otherwise.
     */
    private boolean hasNewHtml(String uri) {
        boolean maybeLoadHtml = false;
        if (uri != null) {
            if (!(uri == null || uri.equals(lastBadHtml))) {
                maybeLoadHtml = true;
            }
        }
        return maybeLoadHtml;
    }

    // True when the cache service knows a local file for the path and that file exists.
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    // Hands the loaded playlist to the audio service, keeping the current track position when it is the same playlist.
    private void restorePlaylistState(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.ensureInitialized();
                // try to restore current position
                if (!activePlaylist.isEqualTo(playlist)) {
                    // A playlist the service does not consider the same one is neither synced nor
                    // handed to the service.
                    if (!activePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int position = activePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when its item is the current item;
                    // otherwise the item is searched in the loaded playlist, first by item and
                    // then by uri. Active index 3 with the playing item at loaded index 5 sets
                    // index 5.
                    if (position == -1 || !AudioItem.areSame(activePlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem found = audioService.getCurrentItem();
                        if (found != null) {
                            position = loadedPlaylist.indexOf(found);
                            if (position == -1) {
                                position = loadedPlaylist.indexOfUri(found.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // A position that is not a valid index leaves the loaded playlist's index
                    // unchanged.
                    if (loadedPlaylist.isValidIndex(position)) {
                        loadedPlaylist.setCurrentIndex(position);
                    }
                }
                // The loaded playlist takes the service's playback state, so rows show playing or
                // paused correctly.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Only for a service on this playlist: rewrites the title when no view is cached, shows the
     * position (-1 shows as 0:00), starts one-second progress updates while playing, and sets the
     * play and pause buttons.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                String positionText = position != -1 ? TimeFormatter.format(position) : "0:00";
                setTimeText(positionText);
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                String noPosition = "0:00";
                setTimeText(noPosition);
            }
            updateControlButtons(audioService.isPlaying());
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, which may be another
     * instance, and persists it under PLAYLIST_MODE, the key getShuffleMode reads first; a
     * non-empty message is toasted.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        Playlist activePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        }
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode to the service and the local playlist, stores it under REPEAT_MODE, and
     * toasts a non-empty message.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // The toast is created once with empty text and reused afterwards.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The playlist goes into the manager's static slot before the SAVE action starts, so the
     * manager saves this instance.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio252635.PlaylistManager.action.SAVE", null, this, Radio252635_PlaylistManager.class);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio252635_playlist.json");
        Playlist setPlaylist = playlist;
        Radio252635_PlaylistManager.setCurrentPlaylist(setPlaylist);
        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR, handled in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistFile(long millisecs) {
        Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio252635.PlaylistManager.action.LOAD", null, this, Radio252635_PlaylistManager.class);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio252635_playlist.json");
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecs);
        startService(intent);
    }
    //endregion

    //region Events
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row without an adapter position, are ignored.
        if (position >= 0) {
            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }


    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds the long-press menu for a valid row: the item id is the position and the group is
        // the action, matching onContextItemSelected. Track info needs an item; sound entries
        // follow their flags, with ringtone also needing isNonGsmDevice.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isNonGsmDevice()) {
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
    }

    /**
     * Updates seek bar and time from the service and posts itself again after 1000 ms while
     * playing, on the seek bar when present and otherwise on the time view; onStop removes it from
     * both. A position of -1 shows as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        // The activity title string is the analytics title.
        return this.getString(R.string.Radio252635_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int actionBarColor) {
        // -1 means no status bar color; otherwise it is also painted behind the music controls.
        if (statusBarColor != -1) {
            toolbarColor = statusBarColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(actionBarColor);
    }

    /**
     * Finds the control text color, from the toolbar theme when actionBarColor is -1 and otherwise
     * from actionBarColor itself, then tints play, pause and stop with SRC_IN and colors the title
     * and time text. The accent color is derived from the theme and the text color.
     */
    private void applyToolbarColors(int actionBarColor) {
        if (actionBarColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                actionBarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                textColor = actionBarColor;
            }
        } else {
            textColor = actionBarColor;
        }
        toolbarTextColor = textColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(textColor);
        }
        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    //endregion
}
