/*
 * Drives a screen that lists a radio playlist, plays it through a bound AudioService and tracks
 * cached copies through a bound AudioCacheService. The playlist is either built at once from the
 * Radio76612 resource arrays or, when those arrays mark it expandable, loaded, expanded and saved
 * by Radio76612_PlaylistManager, which answers through local broadcasts that
 * PlaylistManagerReceiver handles. onStart binds both services and registers the receivers, and
 * onStop saves the list, unbinds and unregisters, so the service fields and receivers are only
 * live between those calls. Player state reaches the controls through AudioServiceReceiver and a
 * self-rescheduling progress runnable, and CacheSyncTask reconciles each row's cache state in the
 * background. Row context menus lead to sharing, track-info dialogs, caching and setting a
 * ringtone behind a two-step permission flow.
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
import android.text.format.DateUtils;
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
 * Serves as the click listener for the play, pause and stop buttons wired in onCreate, and as the
 * row-click and context-menu listener that refreshList hands to each AudioListAdapter it creates.
 */
public class Radio76612 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * File the playlist manager loads, saves and expands into; the same name goes into every LOAD,
     * SAVE and EXPAND intent and into the load intent attached when playing a cached item.
     */
    private static final String PLAYLIST_FILENAME = "Radio76612_playlist.json";
    /**
     * Name given to every playlist this screen builds, both from resources in onCreate and for
     * expansion in expandPlaylist.
     */
    private static final String CURRENT_PLAYLIST_NAME = "Radio76612/radio_playlist_404187_432666_76612";

    /**
     * Managed dialog ids passed to showDialog; onCreateDialog builds each one and onPrepareDialog
     * fills or starts it on every show.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Indeterminate progress dialog whose preparation starts the metadata lookup for pendingItem;
     * it is removed, not just dismissed, so the next show runs onCreateDialog again.
     */
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    // Context menu group ids
    private static final int ID_SET_RINGTONE_XXX = 1;
    /**
     * The context-menu group id selects the action in onContextItemSelected while the item id
     * carries the row position. Groups 1 to 3 also serve as the permission request codes and
     * pendingRequestCode values that setRingtoneWithPermission and onRequestPermissionsResult map
     * to ringtone, notification and alarm.
     */
    private static final int ID_SET_NOTIFICATION_XXX = 2;
    private static final int ID_SET_ALARM_XXX = 3;
    private static final int ID_SHARE_XXX = 4;
    private static final int ID_TRACK_INFO_XXX = 6;
    /**
     * Groups 11 to 19 act on the cache service or the player for the row whose position is the
     * menu item id.
     */
    private static final int ID_PLAY_CACHED_ITEM_XXX = 11;
    private static final int ID_CACHE_ITEM_XXX = 12;
    private static final int ID_CANCEL_CACHE_ITEM_XXX = 13;
    private static final int ID_PLAY_XXX = 14;
    private static final int ID_PLAY_NOW_XXX = 15;
    private static final int ID_PAUSE_XXX = 16;
    private static final int ID_STOP_XXX = 17;
    private static final int ID_REMOVE_ITEM_XXX = 18;
    private static final int ID_DELETE_CACHE_ITEM_XXX = 19;

    /**
     * Keys for the Bundle written in onSaveInstanceState and read back in onCreate; they let an
     * open or half-fetched track-info dialog and the title text survive recreation.
     */
    private static final String INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Holds the last uri whose stream lookup failed, so a recreated screen skips the same lookup.
     */
    private static final String INSTANCE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String INSTANCE_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String INSTANCE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String INSTANCE_STATUS_TEXT = "StatusText";
    /**
     * Holds the refreshing flag, which asks onCreateOptionsMenu to start the spinner once the
     * refresh item exists.
     */
    private static final String INSTANCE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String INSTANCE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String INSTANCE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static boolean initialized = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Primary swatch colour, painted as the music controls background in onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Last text sent to the title view, kept even if the view is missing so it can be saved and
     * compared with the no_track string.
     */
    private String statusText;
    /**
     * Set when the audio connection completes and cleared in onDestroy; almost every playback path
     * checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean audioCacheServiceBound;
    /**
     * Live only while audioCacheServiceBound is true; cache menu actions fall back to starting the
     * service with an intent when it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The sync task most recently started by the cache connection or by refreshList; onStop
     * cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root of the track-info dialog layout; onPrepareDialog fills its rows and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description area, restored after layout so a recreated dialog opens
     * where the user left it.
     */
    int trackInfoScrollY;
    /**
     * Text for the track-info rows; a null or empty value hides that row's heading, divider and
     * text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched; it is saved as a parcelable so a recreated screen
     * treats the lookup as still requested.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task; the progress dialog's cancel and onDestroy cancel it, and every
     * completion path clears it.
     */
    TrackInfoTask pendingTask;
    /**
     * Written from the lookup error callback and read in isNewBadHtml; volatile makes a write from
     * any thread visible to later reads.
     */
    volatile String lastBad7Html;
    /**
     * True when the resource arrays describe a playlist that the manager expands; it decides
     * whether onStop saves and onRestart reloads.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, the first track plays once both the playlist and the service are ready; it is
     * cleared as soon as it is acted on.
     */
    private boolean startFromFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, present only when needRefreshAction kept it; null also before the options
     * menu is created.
     */
    private MenuItem refreshItem;
    /**
     * True when a spinner was asked for before refreshItem existed; onCreateOptionsMenu starts the
     * animation and the flag is saved across recreation.
     */
    private boolean refreshing;
    /**
     * Keeps the refresh entry in the options menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible; cleared by its OK button and by
     * cancel.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list; it may be the very instance the service holds after
     * onServiceConnected or updateServicePlaylist.
     */
    private Playlist playlist;
    private CacheSession cacheObserver;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Station index used for the share fallback text; -1 until onCreate asks StationNames for the
     * default.
     */
    int appIconRes = -1;
    /**
     * Pending ringtone request code (1 to 3) and row position, held across a permission prompt; -1
     * in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerPreference = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the shown one instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Start values until applyToolbarColors replaces them from the theme or the toolbar swatch.
     */
    private int currentColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBound reflects a live connection, while bindRequested stops onStart from binding
     * again while a bind is already in flight; onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * As set here only the share entry is offered; the ringtone, notification and alarm entries
     * and their handlers stay off.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * Visibility the next blink tick applies; it flips on every tick.
     */
    private boolean titleBlinkOn = false;
    /**
     * Built with the activity on the main thread, so runnables posted from lookup callbacks run on
     * the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track to start, taken from the "AutoPlayTrack" extra on first creation; -1 means none, and
     * whichever of onServiceConnected or refreshList first has both list and service plays it and
     * resets it.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Connection to AudioService that reconciles the two playlists and then starts any requested
     * auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef, which is read once per
            // connection.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Brings title, time and buttons in line with playback that may already be running
            // from an earlier visit.
            refreshPlaybackUi();

            // A paused player found on connect resumes the blinking elapsed time that
            // AudioServiceReceiver would otherwise start.
            if (audioService != null && isPlaybackActive()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If the service already holds a non-empty list that is the same playlist, this screen
            // adopts the service's instance so index and state stay shared; if the service holds
            // nothing, it receives this list. A different non-empty list in the service is left
            // alone.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.playerType = 3;
                        // Auto-play on load is switched off so handing over a list does not start
                        // playback by itself.
                        audioService.setAutoPlayOnLoad(false);

                        AudioListAdapter adapter = ((AudioListAdapter) recyclerView.getAdapter());
                        if (adapter != null)
                            adapter.setPlaylist(audioServicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlayOnLoad(false);
                }

                // An explicit auto-play track wins over startFromFirst; both are cleared so a
                // later refreshList does not start playback a second time.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    startFromFirst = false;
                    return;
                }
                if (startFromFirst) {
                    playTrack(0);
                    startFromFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag drops here; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Connecting sets up the cache files and then runs a sync task, so rows reflect the
            // cache as soon as the service is available.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.prefetch("Radio76612_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.radio = Radio76612.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the flag lets onStart bind again later.
            audioCacheServiceBound = false;
            cacheObserver = null;
        }
    };

    // Makes the elapsed time blink while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick shows or hides the elapsed time and flips titleBlinkOn; starting from
            // false, the first tick hides the text and the second shows it again.
            if (timeCurrentView != null) {
                if (titleBlinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Shows the player position once and re-posts itself every 1000 ms only while the service
     * reports playing, so the chain ends by itself on pause or stop. A position of -1 shows
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentDuration = audioService.getCurrentPosition();
                    if (currentDuration != -1) {
                        seekBar.setProgress(currentDuration);
                        setTimeText(TimeFormatter.format(currentDuration));
                    } else {
                        seekBar.setProgress(currentDuration);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // With a seek bar the repeat is posted on it; without one, on the time
                        // view.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                int currentDuration = audioService.getCurrentPosition();
                if (currentDuration != -1) {
                    setTimeText(TimeFormatter.format(currentDuration));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for an item. A title gains a bracket of whichever of artist, album and
     * year exist, for example title "Song", artist "A", year "1999" gives "Song (A, 1999)"; a
     * shareable uri is appended after a space. With no title the bare uri is used, and the result
     * is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem currentItem) {
        String description = "";
        if (currentItem != null) {
            String title = currentItem.title;
            if (title != null && title.length() > 0) {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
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
                if (currentItem.hasShareableUri()) {
                    // The title is non-empty at this point, so the uri always follows a space.
                    description = (title.length() > 0 ? title + " " : title) + currentItem.uri;
                } else {
                    description = title;
                }
            } else {
                String streamUrl = currentItem.uri;
                if (streamUrl != null && streamUrl.length() > 0)
                    description = currentItem.uri;
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Runs a ringtone request once external-storage write permission is held. The type and row are
     * stored first so the dialog callbacks and onRequestPermissionsResult can finish or clear the
     * request; when the system advises a rationale, a confirm dialog asks before requesting,
     * otherwise the request goes out at once with the type as request code.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        boolean isPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!isPermission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored code is reused as request code, so
                                        // onRequestPermissionsResult can map it back to the
                                        // ringtone type.
                                        ActivityCompat.requestPermissions(
                                                Radio76612.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or dismissing drops the request so a later
                                        // grant cannot apply a stale row.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        Radio76612.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            return;
        }
        // Types 1, 2 and 3 map to the ringtone, notification and alarm slots; the pending request
        // is then cleared.
        switch (type) {
            case 1: startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
            case 2: startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
            case 3: startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM); break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the allowed age
     * in milliseconds; the outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio76612.PlaylistManager.action.LOAD", null, this,
                Radio76612_PlaylistManager.class);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Finishes a lookup by swapping the progress dialog for the info dialog. Pending task and item
     * are cleared first, so a cancel arriving meanwhile finds nothing to cancel; the dialog work
     * is posted to uiHandler so it runs on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        pendingTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    setTrackInfo(item, streamInfo);
                    // A fresh result opens scrolled to the top, unlike a restored dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and the service's, then stores its name
     * under PLAYLIST_MODE, where getPlaylistMode reads it first; commit writes synchronously
     * before the toast shows.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
        }
        Playlist audioPlaylist;
        if (audioService != null)
            audioPlaylist = audioService.getPlaylist();
        else
            audioPlaylist = null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffle;
        }
        SharedPreferences audioPreferences = getAudioPreferences();
        if (audioPreferences != null) {
            SharedPreferences.Editor editor = audioPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * Repeat mode reaches the service through its setter and this screen's playlist through the
     * field, then is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        SharedPreferences audioPreferences = getAudioPreferences();
        if (audioPreferences != null) {
            SharedPreferences.Editor editor = audioPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * Fills the dialog fields for a live stream. With real stream info the song title follows the
     * item title after two line separators, and the status block lists online or offline,
     * listeners, peak, maximum and bitrate one per line. The empty StreamInfo, matched by
     * identity, or null gives the item title and no status block; artist, album and year are
     * always blanked.
     */
    private void setTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String shoutcastInfo;
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A non-zero status picks the online wording.
            shoutcastInfo = getString(streamInfo.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) +
                    lineSeparator +
                    getString(R.string.metadata_current_listeners, streamInfo.currentListeners,
                            streamInfo.uniqueListeners) +
                    lineSeparator +
                    getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) +
                    lineSeparator +
                    getString(R.string.metadata_max_listeners, streamInfo.maxListeners) +
                    lineSeparator +
                    getString(R.string.metadata_bitrate, streamInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; a back press or
     * outside tap reaches the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is shown. Playing only counts when this screen's playlist is
     * the one in the service, so a different list playing elsewhere leaves the play button
     * visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlaybackActive();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the service's path for
     * it exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null uri other than the last one whose lookup failed; with no failure
     * recorded, every non-null uri counts as new.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBad7Html);
    }

    /**
     * Sends the user to the system write-settings screen for this package with request code 50;
     * onActivityResult picks up the stored type and row when the user returns.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dorvavia.Disco.Radio"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its place. If the service holds
     * a list that differs from this screen's playlist but is the same playlist, the current index
     * carries over: the service list's index when it still points at the service's current item,
     * else the position of that item, else of its uri. The playback state is copied too. A
     * different playlist in the service stops the update.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.ensureInitialized();
                if (!activePlaylist.isEqualTo(playlist)) {
                    if (!activePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = activePlaylist.getCurrentIndex();
                    // An index of -1 or one now pointing at another item means the list changed
                    // under the player, so the playing item is searched for instead.
                    if (index == -1 || !AudioItem.areSame(activePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri); // Try the file name as well
                        } else {
                            index = -1;
                        }
                    }
                    // A search that found nothing leaves the new list's own index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // A service with no list at all receives the new list without any remapping.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Empty or null messages are ignored; the single toast is created on first use.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A colour of -1 means the caller has none, so the text colour of the toolbar theme is used
     * when that theme resolves; otherwise the given colour is kept. Play, pause and stop icons are
     * tinted and the title and time text coloured with the result.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                currentColor = color;
            }
        } else {
            currentColor = color;
        }
        secondaryColor = currentColor;
        int themeResId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            // The accent is derived from the toolbar theme against the current colour, falling
            // back to the current colour when the theme does not resolve.
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), currentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(currentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(currentColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid row, a non-live item and,
     * for the ringtone slot, a phone radio, with a toast for each failure. Only when all pass does
     * SetRingtoneService start with the item, the playlist folder and the RingtoneManager type.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem pendingItem;
                if (playlist.isValidIndex(trackIndex)) {
                    pendingItem = playlist.getItem(trackIndex);
                } else {
                    pendingItem = null;
                }
                if (pendingItem != null) {
                    if (pendingItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(Radio76612.this, SetRingtoneService.class);
                    intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_ITEM", pendingItem);
                    intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the time view up on first use and after onStop drops references; a layout without it
     * makes this a no-op.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(timeText);
    }

    /**
     * Marks the row current, then plays it through the service when the adapter has an item there
     * and the service is known. The play intent carries the row position; if the activity is not
     * bound yet, the same intent is used to bind and onServiceConnected refreshes the controls.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlayOnLoad(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", position);
            startService(intent);

            // refreshPlaybackUi only writes the now-playing title while this field is null, so
            // clearing it makes the next refresh show the new track's title.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * The text is stored even when the view cannot be found, so onSaveInstanceState still saves
     * it.
     */
    private void setTitleText(String newStatus) {
        statusText = newStatus;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(newStatus);
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, and the callers here only pass the three supported types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
        }
        if (nameId == 0) {
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. The target
     * playlist's settings go in through a static setter before the EXPAND intent, which also asks
     * for the result to be saved to PLAYLIST_FILENAME; the result arrives as PLAYLIST_EXPANDED and
     * the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio76612.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio76612_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = CURRENT_PLAYLIST_NAME;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        // Repeat starts off here; the receiver restores the previous list's repeat mode when the
        // expanded list arrives.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio76612_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio76612_track_files);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio76612_track_titles);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio76612_track_descriptions);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio76612_track_types);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Shows the current playlist, creating the adapter on first call and swapping its list
     * afterwards, then scrolls to the row saved by saveListState. A bound cache service gets a new
     * sync task for the new rows.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio76612));
        } else {
            AudioListAdapter adapter = ((AudioListAdapter) recyclerView.getAdapter());
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if (audioCacheService != null) {
            cacheTask = new CacheSyncTask();
            cacheTask.radio = this;
            cacheTask.execute();
        }

        // Auto-play, or start-from-first, only plays when the service is stopped or is paused on a
        // different playlist, so this list's paused or playing track is not restarted. The
        // auto-play index is cleared either way.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && (!isCurrentItem))) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // Without a start-from-first request there is nothing to play, and startFromFirst
                // stays false.
                if (!startFromFirst) {
                    return;
                }
                boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && (!isCurrentItem))) {
                    playTrack(0);
                }
            }
            startFromFirst = false;
        }
    }

    /**
     * Preferences file shared by the playback screens for the shuffle and repeat names.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.dorvavia.Disco.Radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the shuffle mode in priority order: the stored name, this screen's playlist, the
     * service, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences audioPreferences = getAudioPreferences();
        String shuffleName = audioPreferences != null ? audioPreferences.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffle = shuffleName != null ? Playlist.ShuffleMode.valueOf(shuffleName) : null;
        if (shuffle == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffle;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state and current index, in the activity's private preferences; refreshList scrolls
     * back to the stored row.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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
     * Central gate for player-driven UI: true only when the service and a playlist exist and the
     * service holds this same playlist.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The blink may have left the time hidden, so stopping it forces the view visible again.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before Android M no runtime grant is needed to write system settings, so the answer is true
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone, so only a reported phone type of none
     * hides the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets refreshing so
     * onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshing = pending;
    }

    /**
     * Used when playback stops: seek bar and time both go back to zero.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshing = false;
    }

    /**
     * Syncs the controls with the service, but only while this screen's playlist is the one being
     * played. The pending progress runnable is removed before reposting, so a single one-second
     * update chain runs at a time.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTitleText(audioService.getNowPlayingText());
                int position = audioService.getCurrentPosition();
                // -1 means the service has no position yet, shown as "0:00".
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager reads the playlist from its static holder, so it is set before the SAVE intent
     * starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio76612.PlaylistManager.action.SAVE", null,
                this, Radio76612_PlaylistManager.class);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio76612_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Negative positions, such as a row no longer bound, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu with the row position as item id, which onContextItemSelected treats as
     * the track index. Nothing is added for an invalid row; the ringtone entry also needs a phone
     * radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(ID_TRACK_INFO_XXX, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(ID_SET_RINGTONE_XXX, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(ID_SET_NOTIFICATION_XXX, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(ID_SET_ALARM_XXX, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(ID_SHARE_XXX, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio76612_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker with the "material" key whether the parent screen can be opened.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen started by requestWriteSettings.
     * If writing is now allowed, the stored request reruns, which then checks storage permission;
     * otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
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
     * Handles the transport controls. Play hands this screen's playlist to the service and starts
     * its current row, or row 0 without a playlist; pause and stop go to the service as intents.
     * Prev and next command the service only while it plays this list; otherwise they just move
     * the list's cursor and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles from the stored mode, so the choice survives screen changes.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF, starting from OFF
                // when no playlist exists.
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runs a row action chosen by group id with the row position as item id; an id of -1 has no
     * position and goes to the superclass. Any case that breaks out still ends by reporting the
     * item as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1)
            return super.onContextItemSelected(item);
        int group = item.getGroupId();
        switch (group) {
            // Setting a sound needs two grants: write-settings first, through requestWriteSettings
            // when missing, then storage permission inside setRingtoneWithPermission.
            case ID_SET_RINGTONE_XXX:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(ID_SET_RINGTONE_XXX, id);
                    } else {
                        requestWriteSettings(ID_SET_RINGTONE_XXX, id);
                    }
                    return true;
                }
                break;
            case ID_SET_NOTIFICATION_XXX:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(ID_SET_NOTIFICATION_XXX, id);
                    } else {
                        requestWriteSettings(ID_SET_NOTIFICATION_XXX, id);
                    }
                    return true;
                }
                break;
            case ID_SET_ALARM_XXX:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(ID_SET_ALARM_XXX, id);
                    } else {
                        requestWriteSettings(ID_SET_ALARM_XXX, id);
                    }
                    return true;
                }
                break;
            case ID_SHARE_XXX:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(id);
                        if (shareItem != null) {
                            String shareText = describeTrack(shareItem);
                            // An empty text falls back to naming the station chosen by appIconRes.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, StationNames.getName(this, appIconRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            case ID_TRACK_INFO_XXX:
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(id);
                    if (infoItem != null) {
                        infoItem.type.isLiveStream();
                        // Showing the progress dialog triggers onPrepareDialog, which starts the
                        // lookup for pendingItem.
                        pendingItem = infoItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;
            // Downloads a non-live item and plays it when done: a PLAY intent for this row,
            // playlist id and manager prefix is wrapped in a PendingIntent handed to the cache
            // service. Each PendingIntent gets a fresh IdGenerator request code so earlier ones
            // are not reused for a different row.
            case ID_PLAY_CACHED_ITEM_XXX:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(id);
                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                        int code = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = cacheItem.title;

                        Intent intent = new Intent("com.dorvavia.Disco.Radio.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", id);
                        intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio76612_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.dorvavia.Disco.Radio.extra.TITLE", title);
                        }
                        // The play intent also carries a pending load of PLAYLIST_FILENAME from
                        // the playlist manager.
                        Intent loadIntent = Radio76612_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pending = PendingIntent.getService(this, code, intent, 0);
                        if (pending != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(cacheItem.uri, false, true, pending);
                            } else {
                                Intent cacheIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", cacheItem.uri);
                                cacheIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT", pending);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Queues a non-live item for download without playing it, through the bound service
            // or, failing that, a DOWNLOAD intent with auto-play off.
            case ID_CACHE_ITEM_XXX:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(id);
                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(cacheItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", cacheItem.uri);
                        intent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            // Cancelling needs the bound service; otherwise nothing happens.
            case ID_CANCEL_CACHE_ITEM_XXX:
                if (playlist != null && audioCacheService != null) {
                    AudioItem cacheItem = playlist.getItem(id);
                    if (cacheItem != null) {
                        audioCacheService.cancelDownload(cacheItem.uri);
                        return true;
                    }
                }
                break;
            case ID_PLAY_XXX:
            case ID_PLAY_NOW_XXX:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only on the row that is current in the list the service is
            // playing.
            case ID_PAUSE_XXX:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlayOnLoad(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case ID_STOP_XXX:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlayOnLoad(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            // Resets the stored progress of the row to 0; for the row the service is playing,
            // replay() is also called. The rows are redrawn only when something changed.
            case ID_REMOVE_ITEM_XXX:
                if (audioService != null && playlist != null) {
                    boolean removed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlayOnLoad(false);
                        audioService.replay();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(id), 0);
                        }
                        removed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(id), 0);
                        removed = true;
                    }
                    if (removed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached copy through the bound service, or through a DELETE intent when
            // it is not bound.
            case ID_DELETE_CACHE_ITEM_XXX:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(id);
                    if (cacheItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(cacheItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", cacheItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the screen in order: title, inflated controls, button listeners, list, then saved
     * state, auto-play and the playlist. When the manager is idle, an expandable playlist is
     * loaded from file and any other is built straight from the resource arrays; while it is busy,
     * only the expandable flag is recomputed on a fresh start and the spinner shows during
     * expansion.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio76612_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            // If the stub inflates nothing, the stub is hidden so it takes no space.
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the list, so the list skips re-measuring on updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIconRes == -1) {
            appIconRes = StationNames.getDefaultIndex(this);
        }

        boolean trackInfoRequested;
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean(INSTANCE_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoRequested;
            lastBad7Html = savedInstanceState.getString(INSTANCE_LAST_BAD7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(INSTANCE_TRACK_INFO_ITEM);
            // A saved pending item means the progress dialog was up, so the lookup counts as
            // requested.
            if (pendingItem != null) {
                trackInfoRequested = true;
            }
            trackInfoTitle = savedInstanceState.getString(INSTANCE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(INSTANCE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(INSTANCE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(INSTANCE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(INSTANCE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(INSTANCE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(INSTANCE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(INSTANCE_STATUS_TEXT);
            if (statusText != null)
                setTitleText(statusText);

            refreshing = savedInstanceState.getBoolean(INSTANCE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(INSTANCE_NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(INSTANCE_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoRequested = false;
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // Auto-play is read only on first creation, so recreating the screen does not restart
            // a track.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startFromFirst = false;

        if (!Radio76612_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Radio76612_track_types,
                    R.array.Radio76612_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // A day's age is allowed normally; 0 is passed while the track-info dialog is
                // shown or being fetched.
                loadPlaylist(!showingTrackInfo && !trackInfoRequested ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = CURRENT_PLAYLIST_NAME;

                expander = expander.fromResources(this,
                        R.array.Radio76612_track_files,
                        R.array.Radio76612_track_titles,
                        R.array.Radio76612_track_descriptions,
                        R.array.Radio76612_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        } else {
            // While the manager is busy with a fresh start, needRefreshAction and
            // playlistIsExpandable both take the resources' expandable flag; a restored screen
            // keeps its saved values.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Radio76612_track_types,
                        R.array.Radio76612_track_files);
            }
            if (Radio76612_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // -1 asks for the toolbar theme's text colour until the toolbar swatch supplies one.
        applyToolbarColors(-1);
    }

    /**
     * Builds each managed dialog the first time its id is shown; later shows reuse it and go
     * through onPrepareDialog. The info dialog clears showingTrackInfo on OK or cancel.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            // Cancelling cancels the running lookup and removes the dialog so the next request
            // builds a fresh one; with no task pending, cancel only dismisses.
            case GETTING_TRACK_INFO_DIALOG_ID: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu, pins share as an always-shown icon and keeps refresh only when
     * needRefreshAction is set. A spinner requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionVisible) {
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshing)
                startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A lookup still running could post into a destroyed screen, so it is cancelled together
        // with the pending item and service reference.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options. Repeat entries count as handled only when a playlist exists; shuffle
     * entries apply the mode but report unhandled, so the superclass sees them too. Any unhandled
     * item returns the superclass's answer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String msg = "";
                // Share text prefers the service's now-playing text, unless it is the no_track
                // placeholder, followed by the playing item's shareable uri. Otherwise the
                // playlist's current row is described, and with nothing at all the station name is
                // used.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            (!nowPlaying.equals(getString(R.string.no_track)))) {
                        msg = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (msg.length() > 0) {
                            msg = msg + " ";
                        }
                        msg = msg + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = describeTrack(playlist.getCurrentItem());
                }
                String shareText = msg.length() == 0
                        ? getString(R.string.listening_to, StationNames.getName(this, appIconRes)) : msg;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are saved before the screen leaves, so refreshList
        // can scroll back.
        saveListState();
        retainingConfig = false;
    }

    /**
     * For the info dialog, fills each row from the trackInfo fields and hides rows whose value is
     * empty. For the progress dialog, starts the lookup that fits pendingItem: live streams go to
     * StreamInfoTask, assets to MetadataLoader and other items to FileInfoTask, each reporting
     * back to replace the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                View labelView, lineView;
                TextView textView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                labelView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                labelView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                labelView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                labelView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the description has
                        // its height and the saved offset can be reached.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream whose uri failed last time skips the network lookup and shows the
                // dialog without stream details.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(StreamInfo streamInfo) {
                                showTrackInfo(item, streamInfo);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                if (errorCode == StreamInfoTask.ERROR_NO_SERVER || errorCode == StreamInfoTask.ERROR_NOT_STATS_PAGE) {
                                    // A failed lookup is remembered by uri. That uri is saved in
                                    // instance state, so the skip survives recreation.
                                    lastBad7Html = url;
                                }
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(listener);
                        pendingTask = task;
                        task.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                pendingItem = item;
                // Metadata callback: clears the pending lookup, then on the main thread swaps
                // dialogs; a null result leaves artist, album and year blank.
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        pendingTask = null;
                        pendingItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                    trackInfoTitle = item.title;
                                    // Without tags, artist, album and year are blank.
                                    trackInfoAlbum = info != null ? info.album : "";
                                    trackInfoArtist = info != null ? info.artist : "";
                                    trackInfoYear = info != null ? info.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG_ID);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    MetadataLoader task = new MetadataLoader(listener);
                    pendingTask = task;
                    try {
                        String filename = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // An asset inside the playlist folder is opened by joined path, so folder
                        // "music" and uri "a.mp3" give "music/a.mp3"; an empty or missing folder
                        // gives "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                FileInfoTask task = new FileInfoTask(listener);
                pendingTask = task;
                task.execute(item.uri);
                return;
            }
            // No item to look up: the progress dialog is removed and an error toast shown.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        Toast.makeText(Radio76612.this,
                                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 map to the ringtone, notification and alarm slots; a denial or empty
     * result does nothing. The pending request is cleared in every case, including codes passed to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returning to an expandable playlist refreshes ads and then re-expands when the manager
     * reports EXPANDED, or reloads the saved file with a day's age when it reports SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio76612_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info state, the spinner flags and the title; the scroll offset is read from
     * the live view only while the info dialog is shown, otherwise the earlier value in the field
     * is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable(INSTANCE_TRACK_INFO_ITEM, pendingItem);
        outState.putString(INSTANCE_LAST_BAD7_HTML, lastBad7Html);
        outState.putBoolean(INSTANCE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(INSTANCE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(INSTANCE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(INSTANCE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(INSTANCE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(INSTANCE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(INSTANCE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(INSTANCE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(INSTANCE_START_PROGRESS_WHEN_ACTION_READY, refreshing);
        outState.putBoolean(INSTANCE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(INSTANCE_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        outState.putString(INSTANCE_STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service once, guarded by bindRequested because the bind completes later, and
     * binds the cache service. The three local receivers are registered only if not already
     * registered; onStop removes them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerPreference = PodcastPreferences.getPlayerType(this);

        // Binding with the START action and player type 3; onServiceConnected then reconciles the
        // playlist.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.dorvavia.Disco.Radio.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the audio cache service, which the cache connection then syncs.
        if (!audioCacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.Radio76612.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio76612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio76612.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio76612.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio76612.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Catches the controls up with playback that changed while the screen was stopped, when
        // the service is already bound.
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is already saving or expanding,
     * cancels the cache sync, unbinds both services and unregisters the receivers. Cached views
     * are dropped so the next use looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistIsExpandable && !Radio76612_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioCacheServiceBound) {
            unbindService(audioCacheConnection);
            audioCacheServiceBound = false;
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

        // The progress chain and the blink stop here; onStart and onServiceConnected start them
        // again.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        stopBlinking();

        // Cleared so refreshPlaybackUi writes the now-playing title again after the restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Paints the controls with the swatch's primary colour when one was found, then tints them
     * with the secondary colour, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(secondaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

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
     * Applies the playlist manager's results. LOADED and EXPANDED adopt the manager's list and
     * keep the old repeat mode, NOT_LOADED triggers an expansion from resources, and an ERROR
     * whose status is ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorvavia.Disco.Radio.Radio76612.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when the service holds no list or this same playlist; then the service is
                // given the new list after the swap.
                boolean wasPlaylistPlaying = (audioService != null) && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // Repeat is kept from the old list. Shuffle comes from getPlaylistMode.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedList = Radio76612_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    // A freshly loaded list is saved back straight away; an expanded one is not,
                    // as expandPlaylist already asked the manager to save after expanding.
                    savePlaylist();
                    if (wasPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // The controls and the paused blink are refreshed, since the new list may be
                    // the one the service is playing.
                    refreshPlaybackUi();
                    if (audioService != null && isPlaybackActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.dorvavia.Disco.Radio.Radio76612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.dorvavia.Disco.Radio.Radio76612.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaylistPlaying = (audioService != null) && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedList = Radio76612_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    if (wasPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Expansion is done, whether or not a list came back, so the spinner stops.
                stopRefreshAnimation();
                return;
            }
            if (!"com.dorvavia.Disco.Radio.Radio76612.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dorvavia.Disco.Radio.Radio76612.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must name a PlaylistStatus constant, since valueOf throws
                    // otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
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
     * Updates the controls from player broadcasts, ignoring all of them unless the service is
     * playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaybackActive())
                return;

            if ("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.STATE");
                intent.getIntExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, since valueOf throws
                // otherwise. Preparing shows the new title with zeroed progress, Stopped resets
                // progress and clears a real title, Playing refreshes and restarts the updater,
                // Paused starts the blink.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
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
                // Rows are redrawn after every state change so their per-row indicators follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if ("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED".equals(action)) {
                // A pushed seek position moves the seek bar when present and always updates the
                // time text.
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setTimeText(TimeFormatter.format(currentPosition));
                    return;
                }
                int currentPosition = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(currentPosition));
                return;
            }
            if ("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder; a non-empty one is blanked while
                // the player is stopped and the title is not already that placeholder.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    newText = "";
                }
                setTitleText(newText);
                return;
            }
            if (!"com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dorvavia.Disco.Radio.broadcast.ERROR".equals(action)) {
                // An error broadcast shows its message in the title when one is supplied.
                String message = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    // Reconciles the audio cache state of each playlist item with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services the task reads; it is set before execute.
         */
        Radio76612 radio;

        /**
         * Walks every row off the main thread and fixes its cache record: a cached flag whose file
         * is gone is cleared, and a DOWNLOADED record is flagged when its file exists or reset to
         * NONE when not. With the service present, QUEUED items are re-queued when downloads are
         * allowed, stale PLAYING or STREAMING records become STOPPED, and the current row gets
         * STREAMING, PLAYING or PAUSED. Cancelling stops the walk at the next row.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = radio.playlist;
            AudioService audioService = radio.audioService;
            boolean changesMade = false;
            if (playlist != null && radio.audioCacheService != null) {
                boolean onWifi = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // For another playlist an empty item is used, so no row matches as current.
                    AudioItem currentItem = isCurrentPlaylist ?
                            audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changesMade = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (radio.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // A cached flag is cleared when the file is gone, so the row no
                                    // longer offers a missing file.
                                    if (!radio.cachedFileExists(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemFlag(uri, false);
                                        changesMade = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (radio.cachedFileExists(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changesMade = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (onWifi && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrent)) {
                                    radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changesMade = true;
                                }
                            }
                            // A current item that is neither playing nor paused keeps its record
                            // unchanged.
                            if (isCurrentPlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                radio.audioCacheService.setItemStatus(uri, newState);
                                changesMade = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the files are reconciled; player states are
                    // left as they are.
                    int count = playlist.size();
                    changesMade = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (radio.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // A flagged item whose file is still on disk needs no change.
                                    if (radio.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    radio.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (radio.cachedFileExists(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changesMade = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }
            // The boxed flag goes to onPostExecute, which decides whether to redraw.
            return new Boolean(changesMade);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread; the rows are redrawn only when the walk changed something and
         * was not cancelled, so a sync with no changes costs no redraw.
         */
        @Override
        protected void onPostExecute(Object o) {
            Boolean changesMade = (Boolean) o;
            if (!isCancelled() && changesMade && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
