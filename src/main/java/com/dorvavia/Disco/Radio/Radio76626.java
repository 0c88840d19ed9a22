/*
 * Shows a radio playlist on an Android screen, plays it through a bound AudioService and keeps the
 * list in step with an AudioCacheService. The playlist is either built at once from resource
 * arrays or requested from Radio76626_PlaylistManager. In the second case the loaded or expanded
 * result comes back through PlaylistManagerReceiver, and both paths end in restorePlaylistView,
 * which fills the RecyclerView and may start an auto-play track. Buttons and context-menu entries
 * send action intents to the audio service, and AudioServiceReceiver turns its local broadcasts
 * into title, time and play/pause updates. onStart binds both services and registers the
 * receivers, and onStop saves, unbinds and unregisters them, so the service fields are only
 * reliable between those calls.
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.app.AlertDialog;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.content.ContextCompat;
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
 * Handles clicks on the control buttons and the list adapter's item-click and context-menu
 * callbacks. The adapter created in restorePlaylistView reports each row back here by its index in
 * the playlist.
 */
public class Radio76626 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * Request code for the system write-settings screen. onActivityResult acts only on results
     * carrying this code, and then retries the ringtone request kept in permissionRequestCode and
     * permissionTrackIndex.
     */
    private static final int SET_RINGTONE_REQUEST = 50;

    /**
     * Managed dialog ids. Id 3 is the indeterminate progress dialog, and its onPrepareDialog
     * starts the lookup. Id 2 shows the finished track info, and showTrackInfo or the metadata
     * callback swaps the progress dialog for it when a result arrives.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int TRACK_INFO_TASK_DIALOG_ID = 3;

    /**
     * Context-menu group ids for the three sound actions and for share. The first three also serve
     * as runtime permission request codes, which is how onRequestPermissionsResult maps a grant
     * back to a RingtoneManager type. For example, a grant for code 2 sets a notification sound
     * for permissionTrackIndex.
     */
    private static final int RINGTONE_ID = 1;
    private static final int NOTIFICATION_ID = 2;
    private static final int ALARM_ID = 3;
    private static final int SHARE_ID = 4;

    /**
     * Further group ids dispatched in onContextItemSelected. The item id of each menu entry
     * carries the track index, so the group id alone selects the action and the item id selects
     * the row.
     */
    private static final int TRACK_INFO_ID = 6;
    private static final int DOWNLOAD_MEDIA_ID = 11;
    private static final int REDOWNLOAD_MEDIA_ID = 12;
    private static final int CANCEL_DOWNLOAD_MEDIA_ID = 13;
    private static final int PLAY_TRACK_DOWNLOADING = 14;
    private static final int PLAY_TRACK_PLAYER = 15;
    private static final int PAUSE_TRACK_MENU = 16;
    private static final int STOP_TRACK_MENU = 17;
    private static final int CLEAR_CACHED_MEDIA_ID = 18;
    private static final int DELETE_CACHED_MEDIA_ID = 19;

    /**
     * File names handed to the playlist manager and the cache service. The playlist file name goes
     * with every load, save and expand intent, so all three operations work on the same stored
     * playlist.
     */
    private static final String PLAYLIST_FILE_NAME = "Radio76626_playlist.json";
    private static final String AUDIO_CACHE_FILE_NAME = "audio_cache.dat";
    private static final String CACHE_SESSION_FILE_NAME = "Radio76626_cache.dat";

    /**
     * Name of the shared preferences file that stores shuffle and repeat modes under PLAYLIST_MODE
     * and REPEAT_MODE. The three keys below go to the activity's own getPreferences file instead:
     * savePlaylistState writes them and restorePlaylistView reads the list index back.
     */
    private static final String AUDIO_PREFERENCES_NAME = "com.dorvavia.Disco.Radio.AudioActivity";
    private static final String AUDIO_PREFERENCE_LIST_INDEX = "listIndex";
    private static final String AUDIO_PREFERENCE_PLAYER_STATE = "playerState";
    private static final String AUDIO_PREFERENCE_CURRENT_TRACK = "currentTrack";

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate. They keep the track
     * info dialog contents, the pending lookup, the refresh action flags and the status line
     * across recreation.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    private static boolean defaultEnabled = true;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    static private ParentChecker parentReachability = new ParentChecker();

    /**
     * Set in onServiceConnected and cleared in onDestroy. Binding finishes after onStart returns,
     * so every use is null-checked, and actions such as play do nothing until the connection
     * arrives.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects. Download, redownload and delete fall back to starting
     * the service with an intent while this is null, and CacheSyncTask does nothing without it.
     */
    private AudioCacheService audioCacheService;
    /**
     * Latest sync task. onStop cancels it, and a new one replaces it each time the cache service
     * connects or restorePlaylistView runs.
     */
    private CacheSyncTask cacheTask;
    private boolean cacheBound;
    private CacheSession cacheSession;
    private View trackInfoView;
    /**
     * Track info dialog content. showTrackInfo or the metadata callback fills these fields,
     * onPrepareDialog copies them into the dialog's views, and onSaveInstanceState stores them so
     * the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set by the track info menu choice and cleared when a
     * result arrives or the progress dialog is cancelled. It is saved in the bundle so a recreated
     * activity still knows a lookup was pending.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Last text passed to setTrackTitle. It is saved with instance state, and the Stopped handling
     * compares it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Running lookup task. It is cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of a live stream whose stats lookup last failed with one of the two recorded error
     * codes. isNewHtml returns false for it, so onPrepareDialog shows empty info instead of
     * fetching again. It is declared volatile so writes are visible across threads.
     */
    volatile String lastBadHtml;

    /**
     * -1 means no station index has been chosen yet. onCreate replaces it with
     * StationNames.getDefaultIndex, and both share paths pass it to StationNames.getName as their
     * last fallback.
     */
    int themeIndex = -1;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when refresh progress should show but the menu item did not exist yet.
     * onCreateOptionsMenu checks it and calls updateRefreshItem again once refreshMenuItem is
     * found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist that needs the playlist manager. It gates
     * the save in onStop and the status-based reload in onRestart.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    private boolean autoPlayPending;

    private Playlist playlist;
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;

    private int controlColor = 0xDFFFFFFF;
    private int controlTintColor = 0xDFFFFFFF;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private MenuItem refreshMenuItem;

    /**
     * serviceBound is true from onServiceConnected until onStop unbinds. serviceBindRequested is
     * set as soon as bindService is called, so onStart does not bind a second time while a
     * connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Feature switches for the per-track context menu. onCreateItemContextMenu adds an entry only
     * when its flag is set, and onContextItemSelected checks the same flag again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    private boolean timeBlinkVisible = false;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Created on the thread that constructs the activity. Lookup callbacks post their dialog
     * changes through it so showDialog and removeDialog run on that thread.
     */
    private final Handler handler = new Handler();
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Pending sound request kept across the permission round trip: the RINGTONE_ID,
     * NOTIFICATION_ID or ALARM_ID code and the track index. -1 in either means nothing is pending.
     * The cancel, denial and completion paths reset both.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    private int toolbarColor;

    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is played once,
     * when the service connects with a playlist present or when restorePlaylistView runs with both
     * ready, and is then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for AudioService. On connect, the activity adopts the service's playlist when it
     * is the same one, so both sides share one object. When the service has no playlist, it is
     * handed ours. A different, non-empty service playlist is left alone.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {

            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            // A service already paused on this playlist starts the time blinking, matching what
            // the Paused broadcast does.
            if ((audioService != null) && isPlayingCurrentPlaylist()
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist;

                servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist receives ours. setAutoPlayOnLoad(false)
                // keeps that hand-over from starting playback by itself.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    audioService.setAutoPlayOnLoad(false);
                } else {
                    // For the same playlist the activity switches to the service's instance, so
                    // index and state changes made by the service show up in the list adapter.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlayOnLoad(false);
                        AudioListAdapter adapter;

                        adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Auto-play is served here only when a playlist already exists. Otherwise
                // restorePlaylistView serves it once the playlist arrives.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. On connect it points the service at the cache file,
     * prefetches the session file, and starts a sync pass that reconciles cache entries with the
     * list.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile(AUDIO_CACHE_FILE_NAME);
            audioCacheService.prefetch(CACHE_SESSION_FILE_NAME);
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio76626.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    // Toggles the visibility of the current time so that it blinks while paused.
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // timeBlinkVisible holds the state to show on the next tick and then flips, so
                // successive runs alternate INVISIBLE and VISIBLE. stopBlinking forces VISIBLE
                // afterwards because the timer may stop on an invisible tick.
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time text from the service position. It reposts itself every 1000
     * ms only while the service reports playing, so the loop ends by itself after a pause or stop.
     * A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            int msec;

            if (audioService != null) {
                if (seekBar != null) {
                    msec = audioService.getCurrentPosition();
                    if (msec != -1) {
                        seekBar.setProgress(msec);
                        setCurrentTime(TimeFormatter.format(msec));
                    } else {
                        seekBar.setProgress(msec);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, and the repost goes through
                // currentTimeView instead.
                msec = audioService.getCurrentPosition();
                if (msec != -1) {
                    setCurrentTime(TimeFormatter.format(msec));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text for one item: the title, then album, artist and year in parentheses,
     * skipping empty ones, then the URI when the item has a shareable one, all placed into the
     * listening_to string. For example, title Song with artist Band, year 1999 and no album gives
     * Song (Band, 1999). An item with no title uses its URI alone.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text;

        text = "";
        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // The nested branches only decide where commas go: the first present field opens
                // the list and each later one adds a comma before itself. Album A with year 2001
                // and no artist gives (A, 2001).
                if (hasAlbum || hasArtist || hasYear) {
                    String more = title + " (";

                    if (hasAlbum) {
                        more += album;
                        if (hasArtist) {
                            more += ", " + artist;
                        }
                        if (hasYear) {
                            more += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            more += artist;
                            if (hasYear) {
                                more += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                more += year;
                            }
                        }
                    }
                    title = more + ")";
                }

                // The URI follows the title after one space, for example Song (Band) followed by a
                // space and the item's URI.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Sets the item as ringtone, notification or alarm sound once storage write permission is
     * held. Without it, the permission is requested with type as the request code, optionally
     * after a rationale dialog. onRequestPermissionsResult then finishes the job using
     * permissionTrackIndex.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {

        permissionRequestCode = type;
        permissionTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only OK requests the permission. Cancel and any other button
                                // clear the pending request, and so does dismissing the dialog
                                // through onCancel.
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio76626.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;

                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });


            } else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission already held: each constant maps directly to its RingtoneManager type,
            // and the pending state is cleared because no callback will follow.
            switch (type) {
                case RINGTONE_ID:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_ID:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_ID:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the stored playlist file, passing maxAgeMillis
     * through unchanged. The result comes back later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {

        Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio76626.PlaylistManager.action.LOAD", null, this,
                Radio76626_PlaylistManager.class);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track info fields from a stream stats result and swaps the progress dialog for the
     * info dialog. The work is posted to handler so the dialog calls run on the handler's thread.
     * Artist, album and year are blanked because this path has none.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_TASK_DIALOG_ID);

                    String text;
                    String lineSeparator;
                    String song;

                    // An empty result, checked by identity against StreamInfo.empty(), shows only
                    // the item title. Otherwise the current song goes under the title after a
                    // blank line, and a stats block lists status, listeners, peak, maximum and
                    // bitrate, one per line.
                    if ((info != null) && (info != StreamInfo.empty())) {
                        lineSeparator = System.getProperty("line.separator");

                        song = info.getSongTitle();
                        if (song.length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + song;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status shows the online string and 0 shows the offline
                        // string.
                        text = getString(info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator;

                        text += getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners) + lineSeparator;
                        text += getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + lineSeparator;
                        text += getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lineSeparator;
                        text += getString(R.string.metadata_bitrate, info.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                        text = "";
                    }
                    trackInfoShoutcast = text;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity playlist and to the service playlist when one exists.
     * It stores the enum name under PLAYLIST_MODE so getPlaylistMode returns it later, and shows
     * the message only when it is non-empty, as menu choices pass null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        Playlist servicePlaylist;

        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat mode, except that the service is told through setRepeatMode instead
     * of by writing its playlist directly.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. Back or an
     * outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause and hides play only when withPause is true and the service is playing this list.
     * Every other combination shows play and hides pause. Each button is looked up on first use
     * and then kept.
     */
    private void updatePlayPauseButtons(boolean withPause) {
        boolean viewingCurrentPlaylist;

        viewingCurrentPlaylist = withPause && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (viewingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (viewingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a connected cache service and a non-empty name whose path, as resolved by the
     * service, exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * False for a null URI or for one equal to lastBadHtml, and true otherwise. onPrepareDialog
     * uses it to skip a stats request for a stream that already failed.
     */
    private boolean isNewHtml(String html) {
        boolean isNew;

        if (html != null) {
            isNew = !html.equals(lastBadHtml);
        } else {
            isNew = false;
        }
        return isNew;
    }

    /**
     * Before API 23 this always returns true. From API 23 on, Settings.System.canWrite decides
     * whether this app may change system settings such as the ringtone.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the pending request. On OK it opens the system write-settings screen for this package
     * with SET_RINGTONE_REQUEST, and onActivityResult checks the permission again before
     * continuing with setRingtoneWithPermission.
     */
    private void requestWriteSettingsPermission(final int type, int trackIndex) {

        permissionRequestCode = type;
        permissionTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent;

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dorvavia.Disco.Radio"));
                                startActivityForResult(intent, SET_RINGTONE_REQUEST);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;

                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    // Hands the new playlist to the audio service, keeping the current track if the service was
    // playing the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist;

            servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // A service playlist equal to ours only has its playback state copied. A playlist
                // that is not the same one makes the method return early, so the service keeps
                // what it has. The same playlist in changed form has its current track carried
                // over into newPlaylist.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    int currentTrack;

                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is used only if its item matches the service's
                    // current item. Otherwise the current item is searched in newPlaylist, first
                    // directly and then by URI. An item at index 4 that moved to index 2 ends as
                    // 2. An item no longer listed gives -1, and the index is left unset.
                    currentTrack = servicePlaylist.getCurrentIndex();
                    if ((currentTrack == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentTrack),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem;

                        currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // Also reached when the service playlist equals ours, so the state is copied in
                // both cases before setPlaylist.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reuses a single Toast, so a new message replaces the text shown instead of queueing behind
     * it. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Returns true when the device reports any phone type other than PHONE_TYPE_NONE, or when no
     * TelephonyManager is available. The ringtone menu entry is offered, and setRingtone allows a
     * ringtone, only when this returns true.
     */
    private boolean isNonTelephony() {
        TelephonyManager tm;
        int phoneType;
        boolean isNonTelephony;

        tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            phoneType = tm.getPhoneType();
            isNonTelephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            isNonTelephony = true;
        }
        return isNonTelephony;
    }

    /**
     * Looks the view up on first use. Calls made while the layout lacks the view are ignored.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * A controlTint of -1 means the text color of the toolbar theme is used instead. If that theme
     * attribute resolves to 0, controlColor keeps its previous value. controlTintColor is then
     * derived by ThemeUtils.getAccentColor from the themed context and controlColor. The icons and
     * texts below are painted with controlColor.
     */
    private void applyToolbarColor(int controlTint) {
        ImageView iv;
        TextView tv;
        int themeId;

        if (controlTint == -1) {
            themeId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                controlTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                controlColor = controlTint;
            }
        } else {
            controlColor = controlTint;
        }

        controlTintColor = controlColor;

        themeId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            controlTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), controlColor);
        }
        iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(controlColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(controlColor);
        }
        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream, and, for ringtones, that isNonTelephony holds.
     * Each failed check shows its own toast. Only when all pass is SetRingtoneService started with
     * the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int trackIndex, int type) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName;

                        typeName = getRingtoneTypeName(type);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();
                    } else if ((!isNonTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName;

            typeName = getRingtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so it is still saved with
     * instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Marks the index as current, hands the playlist to the service and sends the play action with
     * that index. The item comes from the adapter, so nothing happens before restorePlaylistView
     * has set one. Clearing trackTitleView makes the next refreshPlaybackUi fetch the now-playing
     * text again. When not yet bound, binding with the same intent leads to that refresh in
     * onServiceConnected.
     */
    private void playTrack(int trackIndex) {
        AudioItem item;
        AudioListAdapter adapter;

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        adapter = (AudioListAdapter) recyclerView.getAdapter();
        item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                audioService.setAutoPlayOnLoad(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                trackTitleView = null;

                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException, so callers pass only the three sound types.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;
        int resourceId;

        switch(type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        typeName = getString(resourceId);
        return typeName;
    }

    /**
     * Builds a playlist descriptor with the stored shuffle mode and repeat off, then asks the
     * manager to expand the resource arrays into it and save the result to the playlist file. The
     * outcome comes back as PLAYLIST_EXPANDED or ERROR, and refresh progress is shown in the
     * meantime.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio76626.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio76626_PlaylistManager.class);
        Playlist.PlaylistExpander expander;

        expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio76626/radio_playlist_404187_432666_76626";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        // The descriptor is handed over through the manager's static setter rather than in the
        // intent, so it must be set before startService.
        Radio76626_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio76626_track_files);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio76626_track_titles);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio76626_track_descriptions);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio76626_track_types);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    /**
     * Attaches or updates the list adapter, scrolls to the row saved by savePlaylistState, starts
     * a cache sync when the cache service is ready, and serves any auto-play request.
     */
    private void restorePlaylistView() {
        AudioListAdapter adapter;

        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView
                    .setAdapter(new AudioListAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_radio76626));
        } else {
            adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }

        }
        // The row index comes from the activity's own preferences, with 0 on first run.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex;

            listIndex = preferences.getInt(AUDIO_PREFERENCE_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
       }
        if (audioCacheService != null) {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }

        boolean viewingCurrentPlaylist;
        // Auto-play takes over only a stopped service, or a paused one that is playing another
        // playlist. Either way the request is consumed, so it cannot fire twice.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                viewingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !viewingCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else {
                if (autoPlayPending) {
                    viewingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !viewingCurrentPlaylist)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(AUDIO_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored shuffle mode first. Without one it falls back to the activity playlist's
     * mode, then the service's mode, then SEQUENTIAL. The stored name must match a ShuffleMode
     * constant, since valueOf throws for unknown names.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode;

        playlistMode = null;
        SharedPreferences preferences = getAudioPreferences();
        String modeName = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (modeName != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (playlistMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's playback state name and current index. Nothing is saved before onCreate has
     * created the layout manager.
     */
    private void savePlaylistState() {
        SharedPreferences preferences;
        int firstVisible;

        if (layoutManager != null) {
            firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(AUDIO_PREFERENCE_LIST_INDEX, firstVisible);
                    if (playlist != null) {
                        editor.putString(AUDIO_PREFERENCE_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(AUDIO_PREFERENCE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service playlist is the same playlist as the one shown here. Most
     * service-driven UI updates are skipped otherwise.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Visibility is restored after stopping, because the timer may have stopped on an invisible
     * tick.
     */
    private void stopBlinking() {
        if ((blinkRunnable != null) && (currentTimeView != null)) {
            blinkRunnable.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkRunnable != null) {
            blinkRunnable.start();
        }
    }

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
     * Expands the refresh item's action view to show progress. If the menu has not been created
     * yet, the request is remembered in startProgressWhenReady instead.
     */
    private void updateRefreshItem() {
        boolean invalidate;

        invalidate = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            invalidate = true;
        }
        startProgressWhenReady = invalidate;
    }

    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Pulls title, time and button state from the service, but only when it plays this playlist.
     * The title is fetched only when trackTitleView is null, which happens after playTrack, after
     * onStop, or before the first lookup. While playing, progressRunnable is scheduled one second
     * later to keep the time ticking.
     */
    private void refreshPlaybackUi() {
        boolean prepared;
        int msec;

        if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {
                prepared = audioService.hasTrack();
                if (prepared) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    msec = audioService.getCurrentPosition();
                    if (msec != -1) {
                        setCurrentTime(TimeFormatter.format(msec));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.postDelayed(progressRunnable, 1000);
                        }
                    }
                } else {
                    setCurrentTime("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Hands the current playlist to the manager's static slot before starting the SAVE action,
     * since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio76626.PlaylistManager.action.SAVE", null, this,
                Radio76626_PlaylistManager.class);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Radio76626_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative indexes from the adapter are ignored. Any other index is played through playTrack.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its action constant as group id and the track index as item id, which
     * onContextItemSelected reads back. An invalid index produces an empty menu, and the track
     * info entry needs a non-null item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_ID, trackIndex, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed) {
                if (isNonTelephony()) {
                    menu.add(RINGTONE_ID, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(NOTIFICATION_ID, trackIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(ALARM_ID, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(SHARE_ID, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio76626_activity_title);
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
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the write-settings screen result is handled here. The result code is ignored and the
     * permission is checked directly. With it granted, the pending request is retried through
     * setRingtoneWithPermission, which may then ask for storage permission as well.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean allowed;

        if (requestCode == SET_RINGTONE_REQUEST) {
            allowed = canWriteSettings();
            if (allowed) {
                if (permissionRequestCode != -1) {
                    if (permissionTrackIndex != -1) {
                        setRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
                    }
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands our playlist to the service and sends the current index, or 0 without a playlist.
     * Pause and stop send their actions as they are. Previous and next go to the service only
     * while it plays this playlist; otherwise they only move the list's current index and redraw.
     */
    @Override
    public void onClick(View view) {
        int id;

        if (view == null) {
            return;
        }
        id = view.getId();
        if (id == R.id.play) {
            // Every service action needs a connected service, so a tap made before the connection
            // completes does nothing.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // isPlayingCurrentPlaylist also guarantees that audioService is non-null before its
            // actions are read.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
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
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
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
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL
            // counts as on, so the next tap turns it off.
            Playlist.ShuffleMode playlistMode;

            playlistMode = getPlaylistMode();
            if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing
            // playlist or repeat mode counts as OFF, so the first tap sets ONE_TRACK.
            Playlist.RepeatMode repeatMode;

            repeatMode = ((playlist != null) && (playlist.repeatMode != null))
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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

                default:
                    break;
            }
        }
    }

    /**
     * An item id of -1 means the item is not a per-track entry, so it goes to the superclass.
     * Every group handled below returns true even when nothing was done, for example when there is
     * no playlist.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        AudioItem audioItem;
        boolean handled = false;
        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case RINGTONE_ID:

                // The three sound actions go first through the write-settings check and then,
                // inside setRingtoneWithPermission, through the storage permission check.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(RINGTONE_ID, trackIndex);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_ID, trackIndex);
                    }
                }
                return true;

            case NOTIFICATION_ID:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(NOTIFICATION_ID, trackIndex);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_ID, trackIndex);
                    }
                }
                return true;

            case ALARM_ID:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(ALARM_ID, trackIndex);
                    } else {
                        requestWriteSettingsPermission(ALARM_ID, trackIndex);
                    }
                }
                return true;

            // Builds the share text for the chosen track and falls back to the station name when
            // that text is empty. A missing playlist or item shows an error toast, and no chooser
            // is started.
            case SHARE_ID:
                if (shareAllowed) {
                    String text;

                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        StationNames.getName(this, themeIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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
                return true;

            case TRACK_INFO_ID:
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog(TRACK_INFO_TASK_DIALOG_ID);
                    }
                }
                return true;

            // Downloads a non-live, downloadable track into the cache with auto-play. The PLAY
            // pending intent carries the track index, playlist id, manager prefix and title, plus
            // a second pending intent that reloads the playlist file. Each pending intent gets a
            // fresh IdGenerator request code, because pending intents that differ only in extras
            // would otherwise match an earlier one and keep its extras.
            case DOWNLOAD_MEDIA_ID:
                if (playlist != null) {
                    AudioItem track;

                    track = playlist.getItem(trackIndex);
                    if (track != null) {
                        if (track.isDownloadable()) {
                            if (!track.type.isLiveStream()) {
                                int requestCode = IdGenerator.next();
                                String fileName = track.title;
                                Intent playIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.PLAY", null,
                                        this, AudioService.class);
                                playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
                                if (playlist != null) {
                                    playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_ID",
                                            playlist.id);
                                }
                                playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio76626_PlaylistManager.getActionPrefix());
                                if ((fileName != null) && (!fileName.isEmpty())) {
                                    playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TITLE", fileName);
                                }

                                Intent checkpointIntent;

                                checkpointIntent = Radio76626_PlaylistManager.createLoadIntent(
                                        this, PLAYLIST_FILE_NAME);

                                // Flags of 0 keep any existing matching pending intent unchanged,
                                // which is why the request code must differ on each call.
                                PendingIntent checkpointPendingIntent = PendingIntent.getService(this,
                                        IdGenerator.next(), checkpointIntent, 0);
                                playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT",
                                        checkpointPendingIntent);
                                PendingIntent pendingIntent = PendingIntent.getService(this,
                                        requestCode, playIntent,
                                        0);
                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(track.uri, false, true,
                                                pendingIntent);
                                    } else {
                                        // Without a bound cache service, the same download is
                                        // requested by starting the service with a DOWNLOAD intent
                                        // that carries the auto-play pending intent.
                                        intent = new Intent(
                                                "com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", track.uri);
                                        intent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", true);
                                        intent.putExtra(
                                                "com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        startService(intent);
                                    }
                                    handled = true;
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                        }
                    }
                }
                if (handled) {
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                return true;

            // Queues a new download without auto-play, through the bound service or a DOWNLOAD
            // intent with AUTOPLAY false. Live streams and tracks that are not downloadable are
            // skipped.
            case REDOWNLOAD_MEDIA_ID:

                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {

                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(audioItem.uri);
                                } else {
                                    intent = new Intent(
                                            "com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                }
                return true;

            case CANCEL_DOWNLOAD_MEDIA_ID:

                if ((playlist != null) && (audioCacheService != null)) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;

            case PLAY_TRACK_DOWNLOADING:
            case PLAY_TRACK_PLAYER:

                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the service plays this playlist and the chosen row is
            // its current track. Other rows are ignored.
            case PAUSE_TRACK_MENU:

                if (audioService != null) {
                    if (playlist != null) {
                        boolean loadedPlaylist;

                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            loadedPlaylist = playlist.isCurrentIndex(trackIndex);
                        } else {
                            loadedPlaylist = false;
                        }
                        if (loadedPlaylist) {
                            audioService.playerType = 3;

                            audioService.setAutoPlayOnLoad(false);
                            intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                return true;

            case STOP_TRACK_MENU:

                if (audioService != null) {
                    if (playlist != null) {
                        boolean loadedPlaylist;

                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            loadedPlaylist = playlist.isCurrentIndex(trackIndex);
                        } else {
                            loadedPlaylist = false;
                        }
                        if (loadedPlaylist) {
                            audioService.playerType = 3;

                            audioService.setAutoPlayOnLoad(false);
                            intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                return true;

            // Resets the item's cache progress to 0. When the row is the track playing now, the
            // service replays it first. The list is redrawn only if something changed. Without the
            // audio service nothing happens at all, even with a cache service present.
            case CLEAR_CACHED_MEDIA_ID:

                if (audioService != null) {
                    if (playlist != null) {
                        boolean isLoadedPlaylist;

                        handled = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            isLoadedPlaylist = playlist.isCurrentIndex(trackIndex);
                        } else {
                            isLoadedPlaylist = false;
                        }
                        if (isLoadedPlaylist) {
                            audioService.playerType = 3;

                            audioService.setAutoPlayOnLoad(false);
                            audioService.replay();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            }
                            handled = true;
                        } else {

                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                                handled = true;
                            }
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                return true;

            // Deletes the cached copy through the bound cache service, or through a DELETE intent
            // when the service is not bound.
            case DELETE_CACHED_MEDIA_ID:

                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            intent = new Intent(
                                    "com.dorvavia.Disco.Radio.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the control bar and list, restores saved state, then picks how the playlist is
     * obtained. It is loaded through the playlist manager when the resources are expandable, built
     * at once from the resource arrays otherwise, or left to a manager operation already running,
     * whose broadcast will deliver it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        boolean showingTrackInfo;
        Intent intent;
        ViewStub viewStub;
        boolean isLoadingOrExpanding;

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio76626_activity_title);

        // The controls are inflated into the stub so the layout resource can be chosen here.
        viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID leaves the inflated layout with its own root id instead of the stub's id.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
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
        // The layout must contain R.id.recycler, since this line and playTrack use recyclerView
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeIndex == -1) {
            themeIndex = StationNames.getDefaultIndex(this);
        }

        // The local showingTrackInfo also becomes true for a pending lookup, while the field keeps
        // only the saved dialog flag. Both feed the max age chosen below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A pending track info request counts as showing track info.
            if (pendingTrackInfoItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            showingTrackInfo = false;
        }

        intent = getIntent();
        // The auto-play extra is read only on a fresh start, so a recreated activity does not play
        // the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is already busy, a fresh start only sets the flags, and refresh
        // progress is shown if it is expanding. On recreation the flags come from the bundle
        // instead.
        isLoadingOrExpanding =  Radio76626_PlaylistManager.isLoadingOrExpanding(this);
        if (!isLoadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio76626_track_types,
                    R.array.Radio76626_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age passed to the manager is 86400000 ms, which is 24 hours, when no
                // track info was showing or pending, and 0 otherwise.
                loadPlaylist(((!this.showingTrackInfo) && (!showingTrackInfo)) ?
                        86400000L : 0L);
            } else {
                // For non-expandable resources the playlist is built right away from the four
                // resource arrays, with the stored shuffle mode and repeat off.
                Playlist.PlaylistExpander expander;

                expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio76626/radio_playlist_404187_432666_76626";
                expander = expander.fromResources(this, R.array.Radio76626_track_files,
                        R.array.Radio76626_track_titles, R.array.Radio76626_track_descriptions,
                        R.array.Radio76626_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                restorePlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio76626_track_types,
                        R.array.Radio76626_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio76626_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // A value of -1 makes applyToolbarColor take the color from the toolbar theme.
        // onToolbarSwatchReady may replace it later.
        applyToolbarColor(-1);
    }

    /**
     * Builds the two managed dialogs. Their contents are filled in onPrepareDialog, which runs on
     * every showDialog, so each showing reflects the current fields.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog pd;
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG_ID:

                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
                // views. Closing the dialog either way clears showingTrackInfo, so it is not
                // restored after recreation.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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
                break;

            case TRACK_INFO_TASK_DIALOG_ID:

                pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling stops the running lookup, if any, and clears the pending item and the
                // task reference.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(TRACK_INFO_TASK_DIALOG_ID);
                        }
                    }
                });
                dialog = pd;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is either forced into the toolbar or removed. The refresh item is kept only
     * when needRefreshAction is set, and a deferred progress request is applied now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater;

        inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem;

            shareItem = menu.findItem(R.id.share);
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
        // Finding the item here is what lets later updateRefreshItem calls expand it directly
        // instead of deferring.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshItem();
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
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    /**
     * Cancels the lookup, clears the pending item and the service reference, and stops the blink
     * timer before the superclass teardown.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        if (blinkRunnable != null) {
            blinkRunnable.stop();
        }
        super.onDestroy();
    }

    /**
     * Menu choices for refresh, repeat, share, shuffle and stop. Choices marked handled return
     * true at once; the rest are offered to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Refresh saves the scroll position first, so restorePlaylistView can return to it
            // once the expanded playlist arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
                Intent intent;
                String title;
                String nowPlaying;
                AudioItem currentItem;

                title = "";
                // With a service track, the now-playing text is used unless it is empty or the
                // no_track placeholder, and the current item's URI is appended when shareable.
                // Without one, the playlist's current item goes through buildNowPlayingText. An
                // empty result falls back to the station name.
                if ((audioService != null) && audioService.hasTrack()) {
                    nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }
                    currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    currentItem = playlist.getCurrentItem();
                    title = buildNowPlayingText(currentItem);
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, StationNames.getName(this, themeIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:

                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        if (handled) {
            return true;
        } else {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Saves the scroll position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * For the info dialog, each section (artist, album, year, stream stats, description) shows its
     * heading, divider and text only when its text is non-empty, and the title falls back to
     * track_has_no_title. For the progress dialog, this is where the lookup starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG_ID:

                if ((showingTrackInfo) && (trackInfoView != null)) {
                    TextView tv;
                    View view;
                    String text;

                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            text = trackInfoTitle;
                        } else {
                            text = getString(R.string.track_has_no_title);
                        }
                        tv.setText(text);
                    }

                    view = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text is laid out.
                            // trackInfoScrollY comes from saved state, or is 0 for a new result.
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }

                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case TRACK_INFO_TASK_DIALOG_ID:

                // Live streams fetch stats from their URI unless that URI failed last time. Other
                // items read file metadata, from the app's assets or from the URI.
                if (pendingTrackInfoItem != null) {
                    final AudioItem pendingItem;

                    pendingItem = pendingTrackInfoItem;
                    if (pendingItem.type.isLiveStream()) {
                        String html;

                        html = pendingItem.uri;
                        // A URI recorded in lastBadHtml goes straight to an empty result, which
                        // shows only the title.
                        if (isNewHtml(html)) {
                            StreamInfoTask streamInfoTask;

                            pendingTrackInfoItem = pendingItem;
                            StreamInfoTask.ResultListener callback = new StreamInfoTask.ResultListener() {
                                @Override
                                public void onResult(StreamInfo result) {
                                    showTrackInfo(pendingItem, result);
                                }

                                @Override
                                public void onError(String html, int code) {
                                    // Only codes -3 and -1 record the returned HTML.
                                    if (code == StreamInfoTask.ERROR_NO_SERVER || code == StreamInfoTask.ERROR_NOT_STATS_PAGE) {
                                        lastBadHtml = html;
                                    }
                                }
                            };
                            streamInfoTask = new StreamInfoTask(callback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{html});
                        } else {
                            showTrackInfo(pendingItem, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = pendingItem;
                        // Non-live items report artist, album and year through this callback. It
                        // replaces the progress dialog with the info dialog directly rather than
                        // through showTrackInfo.
                        final TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo result) {
                                removeDialog(TRACK_INFO_TASK_DIALOG_ID);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                // Title and description come from the item; without track info,
                                // artist, album and year are blanked.
                                trackInfoTitle = pendingItem.title;
                                trackInfoArtist = (result != null) ? result.artist : "";
                                trackInfoAlbum = (result != null) ? result.album : "";
                                trackInfoYear = (result != null) ? result.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = pendingItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(TRACK_INFO_DIALOG_ID);
                            }
                        };
                        // Asset paths are joined with the playlist folder when it is non-empty;
                        // for example, folder audio and file a.mp3 give audio/a.mp3.
                        if (pendingItem.isAsset()) {
                            MetadataLoader fileInfoTask;

                            fileInfoTask = new MetadataLoader(callback);
                            trackInfoTask = fileInfoTask;
                            try {
                                String fileName;
                                String audioFolder;
                                String fullName;

                                fileName = pendingItem.uri;
                                audioFolder = (playlist != null) ? playlist.folder : null;
                                if ((audioFolder != null) && (!"".equals(audioFolder))) {
                                    fullName = audioFolder + "/" + fileName;
                                } else {
                                    fullName = fileName;
                                }
                                fileInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(pendingItem, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask uriInfoTask;

                            uriInfoTask = new FileInfoTask(callback);
                            trackInfoTask = uriInfoTask;
                            uriInfoTask.execute(new String[]{pendingItem.uri});
                        }
                    }
                } else {
                    // With no pending item, for example after the lookup was cancelled, the
                    // progress dialog is removed in a posted runnable instead of starting a task.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(TRACK_INFO_TASK_DIALOG_ID);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ones setRingtoneWithPermission used. A grant sets the sound for
     * permissionTrackIndex, and a denial does nothing. The pending state is cleared afterwards in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case RINGTONE_ID:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_ID:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_ID:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Coming back from the stopped state, an expandable playlist is refreshed according to the
     * manager's stored status. EXPANDED triggers a new expansion and SAVED a reload that accepts a
     * file up to 24 hours old. Any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            PlaylistStatus status;

            AdManager.refresh();
            status = Radio76626_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000L);
                }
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the pending lookup, the failed URI, the dialog fields, the refresh flags and the
     * status line.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing. Otherwise no
        // TRACK_INFO_SCROLL_Y is written, and onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view;

                view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service with a START intent unless a bind is already pending, binds the
     * cache service, and registers the three local receivers. It then refreshes the UI from
     * whatever service reference is already held.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            Intent intent;

            serviceBindRequested = true;
            intent = new Intent("com.dorvavia.Disco.Radio.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and nulls the field, so registrations stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio76626.AudioServiceReceiver();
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
                    "com.dorvavia.Disco.Radio.Radio76626.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio76626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio76626.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio76626.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio76626.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // This uses the service reference kept from an earlier connection, if any. A new
        // connection refreshes again in onServiceConnected.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * sync task, unbinds both services and unregisters the receivers, undoing onStart. The cached
     * title and seek bar views are dropped so the next refresh looks them up again, and refresh
     * progress is hidden.
     */
    @Override
    protected void onStop() {

        super.onStop();

        if (playlistExpandable) {
            boolean saving;

            saving = Radio76626_PlaylistManager.isSavingOrExpanding(this);
            if (!saving) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceBindRequested is cleared together with serviceBound, so the next onStart binds
        // again.
        if (serviceBound) {
            unbindService(playlistConnection);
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

        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * A toolbarColor of -1 leaves the control bar background unchanged. The control tint is
     * applied either way, and -1 there means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int controlTint) {
        LinearLayout ll;

        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(controlTint);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that checks each playlist track's cache entry against the file on disk and
     * against the service's current playback. It returns whether any entry changed. It reads the
     * activity's playlist and services through activity and checks for cancellation between
     * tracks.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio76626 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean isPlayingThisPlaylist;
            boolean doUpdate;
            CacheItem item;
            AudioItem track;
            AudioItem currentTrack;
            String uri;
            boolean wifi;
            CacheItem.CacheState state;
            int numItems;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;

            doUpdate = false;
            // Without a playlist or a cache service there is nothing to reconcile, and false is
            // returned.
            if ((playlist != null) && (activity.audioCacheService != null)) {
                wifi = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    isPlayingThisPlaylist = playlist.isSamePlaylist(
                            audioService.getPlaylist());
                    if (isPlayingThisPlaylist) {
                        currentTrack = audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }
                    numItems = playlist.size();
                    for (int i = 0; (i < numItems) && (!isCancelled()); ++i) {
                        track = playlist.getItem(i);
                        if (track != null) {
                            uri = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentTrack);
                            // A cached entry whose file is gone is unmarked. An unmarked
                            // DOWNLOADED entry is marked cached when its file exists, or reset to
                            // NONE when it does not. A DOWNLOADED entry whose file was deleted
                            // therefore ends as NONE and not cached.
                            if (activity.audioCacheService.contains(uri)) {
                                item = activity.audioCacheService.getItem(uri);
                                if (item.cached) {
                                    // The cached flag is cleared unless the file exists.
                                    if (!activity.cachedFileExists(item.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        doUpdate = true;
                                    }
                                } else {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (activity.cachedFileExists(item.fileName)) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.audioCacheService
                                                    .setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        doUpdate = true;
                                    }
                                }
                                // state holds the value read before the changes above. When
                                // downloads are allowed, a QUEUED track that is downloadable and
                                // not live is enqueued again. Otherwise a track still marked
                                // PLAYING or STREAMING that is not the service's current track
                                // becomes STOPPED.
                                state = item.state;
                                if (wifi && (state == CacheItem.CacheState.QUEUED)) {
                                    if (track.isDownloadable()) {
                                        if (!track.type.isLiveStream()) {
                                            activity.audioCacheService.enqueueDownload(track.uri);
                                        }
                                    }
                                } else {
                                    if ((state == CacheItem.CacheState.PLAYING)
                                            || (state == CacheItem.CacheState.STREAMING)) {
                                        if (!isPlayingThisPlaylist || !isCurrentTrack) {
                                            activity.audioCacheService.setItemStatus(uri,
                                                    CacheItem.CacheState.STOPPED);
                                            doUpdate = true;
                                        }
                                    }
                                }
                            }

                            // The current track's entry becomes STREAMING or PLAYING while the
                            // service plays, or PAUSED while it is paused. A stopped service
                            // leaves the entry as it is.
                            if (isPlayingThisPlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    doUpdate = true;
                                } else {
                                    if (audioService.isPaused()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                        doUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service connected only the file checks run, and playback
                    // states are left untouched.
                    numItems = playlist.size();
                    for (int i = 0; (i < numItems) && (!isCancelled()); ++i) {
                        track = playlist.getItem(i);
                        if (track != null) {
                            uri = track.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                item = activity.audioCacheService.getItem(uri);
                                if (item.cached) {
                                    if (!activity.cachedFileExists(item.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        doUpdate = true;
                                    }
                                } else {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (activity.cachedFileExists(item.fileName)) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.audioCacheService
                                                    .setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        doUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }
            return new Boolean(doUpdate);
        }

        /**
         * Redraws the list only when the pass changed something and was not cancelled. The result
         * is unboxed, so doInBackground must return a Boolean.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean doUpdate;
            RecyclerView.Adapter adapter;

            doUpdate = (Boolean) result;
            if (!isCancelled()) {
                if (doUpdate) {
                    if (activity.recyclerView != null) {
                        adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns the audio service's local broadcasts into title, time, button and list updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action;

            action = intent.getAction();

            // Broadcasts about another playlist are dropped here, before any action is examined.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateText;

                stateText = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.STATE");
                intent.getIntExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant, since Enum.valueOf throws
                // for null or unknown text.
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    // Preparing shows the new title and the pause button, stops any blinking, and
                    // zeroes the time.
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

                    // Stopped resets progress, shows play and blanks the title unless it already
                    // reads no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null) {
                            if ((!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    // Playing refreshes the title and time and restarts the progress loop through
                    // refreshPlaybackUi.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows play and blinks the time until a later state change stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // After any state change the list is redrawn so the rows can reflect the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // The broadcast position drives the seek bar, when present, and the time text; a
                // missing extra counts as 0.
                if ("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position;

                        position = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        int position;

                        position = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else {
                    // Empty text becomes the no_track string. Non-empty text is replaced by an
                    // empty title while the service is stopped, unless the title already reads
                    // no_track.
                    if ("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String text;

                        text = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT");
                        if ((text == null) || (text.length() == 0)) {
                            text = getString(R.string.no_track);
                        } else {
                            if (audioService != null) {
                                if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                                    if ((statusText != null)) {
                                        if ((!statusText.equals(getString(R.string.no_track)))) {
                                            text = "";
                                        }
                                    }
                                }
                            }
                        }
                        setTrackTitle(text);
                    } else {
                        // TRACK_CHANGED leads to no action here. Only ERROR with a message
                        // replaces the title.
                        if (!"com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED".equals(action)
                                && "com.dorvavia.Disco.Radio.broadcast.ERROR".equals(action)) {
                            String message;

                            message = intent
                                    .getStringExtra("com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE");
                            if (message != null) {
                                setTrackTitle(message);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED adopt the manager's current
     * playlist, NOT_LOADED starts an expansion, and an ERROR with ERROR_EXPANDING status hides
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action;

            action = intent.getAction();
            if ("com.dorvavia.Disco.Radio.Radio76626.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean autostart;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                Playlist playlist;

                // autostart is decided against the old playlist, before it is replaced: it is true
                // when the service has no playlist or the same one.
                autostart = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(Radio76626.this.playlist));
                // Repeat is kept from the playlist being replaced, OFF when there is none.
                // Shuffle comes from getPlaylistMode, not from the stored playlist.
                repeatMode = (Radio76626.this.playlist != null) ? Radio76626.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistMode();
                playlist = Radio76626_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio76626.this.playlist = playlist;
                    Radio76626.this.playlist.repeatMode = repeatMode;
                    Radio76626.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Radio76626.this.playlist);

                    restorePlaylistView();
                    // The loaded playlist is saved again right away. The expanded branch below
                    // does not do this, because its expand request already asked for saving.
                    savePlaylist();
                    if (autostart) {
                        audioService.setPlaylist(Radio76626.this.playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if ((audioService != null) && isPlayingCurrentPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else {
                // A missing stored playlist leads to expanding it from the resource arrays
                // instead.
                if ("com.dorvavia.Disco.Radio.Radio76626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                        .equals(action)) {
                    expandPlaylist();
                } else {
                    if ("com.dorvavia.Disco.Radio.Radio76626.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                            .equals(action)) {
                        boolean autostart;
                        Playlist.RepeatMode repeatMode;
                        Playlist.ShuffleMode shuffleMode;
                        Playlist playlist;

                        autostart = (audioService != null)
                                && ((audioService.getPlaylist() == null)
                                || audioService.getPlaylist().isSamePlaylist(Radio76626.this.playlist));
                        repeatMode = (Radio76626.this.playlist != null) ? Radio76626.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                        shuffleMode = getPlaylistMode();
                        playlist = Radio76626_PlaylistManager.getCurrentPlaylist();
                        if (playlist != null) {
                            Radio76626.this.playlist = playlist;
                            Radio76626.this.playlist.repeatMode = repeatMode;
                            Radio76626.this.playlist.shuffleMode = shuffleMode;
                            syncServicePlaylist(Radio76626.this.playlist);
                            restorePlaylistView();
                            if (autostart) {
                                audioService.setPlaylist(Radio76626.this.playlist);
                                audioService.playerType = 3;
                            }
                        }
                        hideRefreshItem();
                    } else {
                        if (!"com.dorvavia.Disco.Radio.Radio76626.PlaylistManager.broadcast.PLAYLIST_SAVED"
                                .equals(action)
                                && "com.dorvavia.Disco.Radio.Radio76626.PlaylistManager.broadcast.ERROR"
                                .equals(action)) {
                            PlaylistStatus status;
                            String statusName;

                            statusName = intent.getStringExtra(
                                    "com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS");
                            if (statusName != null) {
                                // The STATUS extra must name a PlaylistStatus constant, since
                                // valueOf throws for unknown text.
                                status = PlaylistStatus.valueOf(statusName);
                                switch (status) {
                                    case ERROR_EXPANDING:
                                        hideRefreshItem();
                                        break;

                                    case ERROR_SAVING:
                                    case ERROR_LOADING:
                                        break;

                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action;
            action = intent.getAction();

            if (!"com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dorvavia.Disco.Radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

}
