/*
 * Shows a radio station's playlist as a list, drives playback through a bound AudioService and
 * tracks offline-download state through a bound AudioCacheService. The playlist is either built at
 * once from resource arrays or obtained from the Radio81462_PlaylistManager service. That service
 * loads, expands and saves it and reports back through local broadcasts, which
 * PlaylistManagerReceiver handles. onStart binds both services and registers the receivers, and
 * onStop saves, unbinds and unregisters them, so the service fields can be null or stale at many
 * points and most methods check them first. Buttons, the options menu and the per-row context menu
 * become Intents sent to the services, while AudioServiceReceiver turns the service's broadcasts
 * back into title, time, button and list updates. Track-info dialogs and the system-sound
 * permission flow keep their progress in fields so they can resume after the activity is
 * recreated.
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
import android.support.v4.content.LocalBroadcastManager;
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

public class Radio81462 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Name of the app-wide preferences file that holds the PLAYLIST_MODE and REPEAT_MODE strings.
     * The list scroll position and playback state go into the separate per-activity file returned
     * by getPreferences instead, so the two must not be confused when reading values back.
     */
    private static final String PREFERENCES_NAME = "com.dorvavia.Disco.Radio.AudioActivity";
    /**
     * Used as the expander name on both playlist-building paths, the direct resource build in
     * onCreate and expandPlaylist, so playlists built either way carry the same name.
     */
    private static final String PLAYLIST_KEY = "Radio81462/radio_playlist_404187_432666_81462";
    /**
     * File the playlist manager loads from and saves to. It is passed with the LOAD, SAVE and
     * EXPAND actions and to createLoadIntent for offline play, so all of them refer to the same
     * stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio81462_playlist.json";
    private static final String CACHE_FILENAME = "Radio81462_cache.dat";
    /**
     * Set as the cache service's current file when it connects, while CACHE_FILENAME is the file
     * handed to prefetch in the same callback.
     */
    private static final String PLAY_AUDIO_CACHE_FILENAME = "audio_cache.dat";
    private static final String ACTIVITY_TYPE = "Radio";
    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume the
     * pending system-sound request.
     */
    private static final int REQUEST_EDIT_SYSTEM_SETTINGS = 50;
    /**
     * The save types are 1, 2 and 4, but context-menu groups and permission request codes use 1, 2
     * and 3. The switches in setSystemSoundWithPermission and onRequestPermissionsResult therefore
     * map code 3 to FILE_SAVE_ALARM, and getSoundTypeLabel rejects a raw 3.
     */
    private static final int FILE_SAVE_RINGTONE = 1;
    private static final int FILE_SAVE_NOTIFICATION = 2;
    private static final int FILE_SAVE_ALARM = 4;
    /**
     * Ids for the legacy showDialog API. Both are built in onCreateDialog and filled in
     * onPrepareDialog before each display.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static boolean startupDone = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the value returned by StationNames.getDefaultIndex, set in onCreate while it is still
     * -1. It is later passed to StationNames.getName to build fallback share text when no track
     * text is available.
     */
    int accentColor = -1;
    /**
     * pendingPermissionType and pendingTrackIndex carry one system-sound request across the
     * permission dialog, the runtime permission prompt and the Settings round trip. A value of -1
     * means nothing is pending, and onActivityResult resumes only when both fields are set.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playbackSource = PlayerType.STREAM;
    private int controlsColor;
    private Toast toast = null;
    /**
     * Default ARGB text colours. applyThemeColor replaces them with colours taken from the toolbar
     * theme or the toolbar swatch.
     */
    private int textColor = 0xDFFFFFFF;
    private int tintedTextColor = 0xDFFFFFFF;
    /**
     * playerBound becomes true only when the connection callback fires, while bindRequested is set
     * as soon as bindService is called. Together they stop onStart and playTrack from issuing a
     * second bind while the first is still in flight, and onStop clears both.
     */
    private boolean playerBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the context-menu entries and are checked again when an entry is selected.
     * Ringtone, notification and alarm start disabled, and share starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Toggled on every blink tick to alternate the visibility of the current-time view.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private View trackInfoView;
    // DIALOG_TRACK_INFO caches
    int trackInfoScrollY;
    String trackInfoTitle;        // track title
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment the cache fields are filled until the dialog's OK button or cancel
     * clears it. onSaveInstanceState reads the scroll position only while it is true, and onCreate
     * uses it to choose a zero playlist age.
     */
    boolean trackInfoShowing;
    // DIALOG_GETTING_TRACK_INFO caches
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task. The progress dialog's cancel handler and onDestroy cancel it, and
     * the completion paths set it back to null.
     */
    TrackInfoTask metadataTask;
    /**
     * URL of the last stream whose statistics request failed with one of the two error codes
     * handled in onError. hasNewHtml compares against it to skip a repeat fetch. The field is
     * volatile, so a write made from the task callback is visible to other threads without
     * locking.
     */
    volatile String lastBadHtml;
    private boolean retainingConfig;
    private int rotation = -1;
    /**
     * The activity's copy of the playlist. It can be replaced by the service's own instance when
     * the player connects, or by the manager's loaded or expanded playlist when a broadcast
     * arrives.
     */
    private Playlist playlist;
    /**
     * Last title passed to setTrackTitle. It is saved in instance state and compared against the
     * no-track placeholder when playback stops.
     */
    private String statusText;
    /**
     * Decides the playlist path: expandable playlists go through the manager service for load,
     * expand and save, and the others are built directly from resources in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the service are available. It is
     * consumed either by the connection callback or by refreshPlaylistView.
     */
    private boolean playbackPending;
    /**
     * Track index taken from the launching Intent's AutoPlayTrack extra, or -1 for none. It is
     * consumed once, by whichever of onServiceConnected and refreshPlaylistView runs with both a
     * playlist and a service.
     */
    private int autoPlayTrack = -1;
    // services
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Adopts the bound AudioService and reconciles playlists. An empty service playlist receives
     * this activity's playlist, while a service already holding the same playlist has its instance
     * adopted here. Any pending autoplay then starts.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            // The resolved service can still be null, which is why every use below checks
            // audioService first.
            audioService = (AudioService) binder.serviceRef.get();
            playerBound = true;

            // Runs before the playlist reconciliation. It only acts if the service already holds
            // this playlist, and later broadcasts keep the display current.
            syncPlaybackUi();

            // blink the time while the service is paused on this playlist
            if (audioService != null && isPlaylistPlaying() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // Paused on this playlist when connecting, so the time display starts blinking
                // straight away instead of waiting for the next Paused broadcast.
                if (blinkIndicator != null) {
                    blinkIndicator.start();
                }
            }
            // A service holding an unrelated non-empty playlist is left untouched, but the
            // autoplay step at the end of this block still runs and can replace it through
            // playTrack.
            if (playlist != null && audioService != null) {
                // get the service's playlist
                Playlist servicePlaylist = audioService.getPlaylist();

                // if the service doesn't have a playlist, hand it this one
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Passing false to setAutoPlayOnLoad means that handing over the playlist does
                    // not itself start playback.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlayOnLoad(false);
                } else {
                    // the service playlist is this playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // use the service's copy of the playlist
                        playlist = servicePlaylist;

                        // set properties
                        audioService.playerType = 3;
                        // After adoption, playlist and the service refer to the same object, so
                        // index and state changes made by the service show up in this activity's
                        // list without copying.
                        audioService.setAutoPlayOnLoad(false);

                        // recyclerView is assigned in onCreate, which runs before onStart issues
                        // the bind, so it is available when this callback arrives.
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // if autoPlay is enabled, play the specified track immediately; otherwise, if
                // playbackPending is enabled, try to play the first audio item in the playlist
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playbackPending = false;
                } else {
                    if (playbackPending) {
                        playTrack(0);
                        playbackPending = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here. The audioService reference is kept until
            // onDestroy sets it to null.
            playerBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // On connection the cache service is given its files, and a sync task then reconciles
            // each playlist entry with the cache state.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile(PLAY_AUDIO_CACHE_FILENAME);
            audioCacheService.prefetch(CACHE_FILENAME);
            // sync the entries' cache states
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio81462.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            trackInfoLoaderRef = null;
        }
    };
    private AudioCacheService audioCacheService;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Each tick applies the current blinkVisible value and then flips it. For example, a first
     * tick with blinkVisible false hides the time and leaves the flag true, so the next tick shows
     * the time again.
     */
    private BlinkTimer blinkIndicator = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and time from the service once, then reposts itself one second later
     * for as long as the service reports that it is playing. The chain ends by itself when
     * playback stops, and onStop removes any pending post from both views.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none to report, so the display falls
                    // back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar the repost goes through timeCurrentView, which
                    // setTimeText looks up on its first call.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    private MenuItem refreshMenuItem;
    private boolean refreshInProgress;
    private boolean refreshAvailable;
    private CacheSession trackInfoLoaderRef;

    /**
     * Builds share text as the title plus a bracketed list of the non-empty album, artist and
     * year, then appends a shareable URI. For example, title Song, album A, artist B and year 1999
     * give "Song (A, B, 1999)", and a title with only a year gives "Song (1999)". The result is
     * wrapped by the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;

            // if track title exists, add further information
            if (title != null && title.length() > 0) {
                // These fields are read only when a title exists. Without a title, the item's URI
                // alone becomes the text.
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                text = title;
                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        } if (hasYear) {
                            // This year check sits beside the artist check, not inside it. With
                            // album A, no artist and year 1999, the text is therefore "Song (A,
                            // 1999)".
                            text += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            text += artist;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                text += year;
                            }
                        }
                    }
                    text += ")";
                }
                // The URI is appended only in the titled case, and only when the item reports it
                // as shareable.
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // no title; if the audio item has a URL, show it
                String url = item.uri;

                // In the untitled case, the URI is used whenever it is non-empty, with no
                // shareable check.
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Ensures storage write permission before setting a system sound. The type (1 ringtone, 2
     * notification, 3 alarm) doubles as the permission request code, so onRequestPermissionsResult
     * can tell which sound was requested. If permission is already granted, the sound is set at
     * once and the pending fields are cleared.
     */
    private void setSystemSoundWithPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        // The pending fields are stored before the check, so every asynchronous path below can
        // finish the request later or clear it.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // permission is not granted

            // should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // The same listener receives both buttons, so the button id in
                                // which decides whether to request the permission or drop the
                                // request.
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // request the permission
                                        ActivityCompat.requestPermissions(Radio81462.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        // The request's outcome arrives in
                                        // onRequestPermissionsResult, which reads
                                        // pendingTrackIndex and clears both pending fields.
                                        break;
                                    // The negative button falls through to default, so refusing
                                    // and any other button both clear the pending request.
                                    case Dialog.BUTTON_NEGATIVE:
                                        // permission is denied
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without a button, for example with Back,
                                // also clears the pending request.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // no explanation needed -- request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // permission has already been granted

            // save the file
            switch (type) {
                // Maps the menu type code to a save type. Any code outside 1 to 3 saves nothing
                // but still clears the pending fields below.
                case 1:
                    setSystemSound(trackIndex, FILE_SAVE_RINGTONE);
                    break;
                case 2:
                    setSystemSound(trackIndex, FILE_SAVE_NOTIFICATION);
                    break;
                case 3:
                    setSystemSound(trackIndex, FILE_SAVE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, accepting a copy no older
     * than maxAgeMillisecs. The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter triggers an expansion.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // create action intent
        Intent actionIntent = new Intent(
                "com.dorvavia.Disco.Radio.Radio81462.PlaylistManager.action.LOAD",
                null,
                this,
                Radio81462_PlaylistManager.class);

        // add properties
        actionIntent.putExtra(
                "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);

        // Callers pass 86400000 ms, which is 24 hours, or 0 when onCreate is restoring a
        // track-info dialog or a pending metadata request.
        actionIntent.putExtra(
                "com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);

        // start the playlist manager service
        startService(actionIntent);
    }

    /**
     * Completes a track-info request for a stream or a failed asset read. It clears the loading
     * state immediately, then posts the dialog work to the handler so that it runs on the
     * handler's thread even when the call comes from a task callback.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // clear loading fields
        metadataTask = null;
        // These are cleared before posting, so a cancel of the progress dialog that lands in the
        // meantime finds no task to cancel.
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Drops the cached progress dialog so that the next DIALOG_GETTING_TRACK_INFO
                    // builds a fresh one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast = "";

                    // StreamInfo.empty() is compared by identity as the "no data" value. A
                    // non-empty description is appended to the title after a blank line.
                    if (info != null && info != StreamInfo.empty()) {
                        // The song title goes below the item title after a blank line. For
                        // example, item "Station" with song "Tune" gives the title "Station", an
                        // empty line, then "Tune".
                        String newLine = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title
                                    + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero status selects the online label. The listener counts, peak,
                        // maximum and bitrate are then added on separate lines, building the text
                        // shown in the statistics section.
                        shoutcast = getString(info.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + newLine
                                + getString(R.string.metadata_current_listeners,
                                            info.currentListeners, info.uniqueListeners)
                                + newLine
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + newLine
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + newLine
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {

                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Stream results carry no artist, album or year, so these are blanked, and
                    // onPrepareDialog hides the empty sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result always opens scrolled to the top. Only a recreated dialog
                    // restores a saved scroll position.
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;

                    // onPrepareDialog runs before each display and copies the cache fields into
                    // the dialog's views.
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to the activity playlist and to the service's playlist, which may
     * be the same object, and persists it as PLAYLIST_MODE. getPlaylistMode reads that stored
     * value back first, so the choice survives restarts. A null or empty confirmation shows no
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String confirmation) {
        // set info in current playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        // get service playlist
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

        // set new mode
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        // save mode in app preferences
        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // The stored value is the enum constant's name, which lets getPlaylistMode turn it
                // back into a mode with valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // confirm change
        if (confirmation != null && confirmation.length() > 0) {
            showToast(confirmation);
        }
    }

    /**
     * Same pattern as setShuffleMode, except that the service receives the mode through
     * setRepeatMode rather than by a write to its playlist field. It persists REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String confirmation) {
        // set new mode
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        // set mode in current playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // save mode in app preferences
        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // confirm change
        if (confirmation != null && confirmation.length() > 0) {
            showToast(confirmation);
        }
    }

    /**
     * Builds the shared OK/Cancel dialog. Both buttons report to one listener, which tells them
     * apart by the button id, and dismissing without a button goes to cancelListener.
     */
    private void showPermissionDialog(String message,
                                      final DialogInterface.OnClickListener permissionListener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        // create and show the dialog
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, permissionListener)
                .setNegativeButton(android.R.string.cancel, permissionListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is made visible. Pause shows only when playback is active and
     * the service holds this activity's playlist, so a service playing another playlist leaves the
     * play button showing here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = (playing && isPlaylistPlaying());

        // play button
        if (playButton == null) {
            // The buttons are looked up lazily, so this works even before onCreate has cached
            // them.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        // pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True for any non-null URL that differs from lastBadHtml. A null URL returns false.
     */
    private boolean hasNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Used when the app lacks write-settings access. It opens the system page where the user can
     * grant that access and remembers the request so that onActivityResult can continue it.
     */
    private void requestWriteSettingsThenSet(final int type, int trackIndex) {
        // remember values to use when returning from Settings app
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // open the system settings page for this app
                                Intent settingsIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                // The package URI directs the settings screen to this
                                // application's own entry.
                                settingsIntent.setData(Uri.parse("package:com.dorvavia.Disco.Radio"));
                                // The result arrives in onActivityResult under
                                // REQUEST_EDIT_SYSTEM_SETTINGS. There the write-settings check is
                                // repeated and the storage permission step follows.
                                startActivityForResult(settingsIntent, REQUEST_EDIT_SYSTEM_SETTINGS);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                // permission is denied
                            default:
                                // clear values
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // clear values
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a newly loaded or expanded manager playlist to the service while keeping the service's
     * place. When the service holds a different playlist, the manager playlist's current index is
     * first aligned with the track the service is playing. When the service holds an unrelated
     * playlist, nothing is handed over.
     */
    private void setPlaylistFromManager(Playlist manager) {
        // if audio service is created
        if (audioService != null && manager != null) {
            // get the service playlist
            Playlist service = audioService.getPlaylist();

            // With no service playlist, the index and state syncing is skipped and the manager
            // playlist is handed over directly.
            if (service != null) {
                Playlist.ensureInitialized();

                // if service is not the same playlist
                if (!service.isEqualTo(playlist)) {
                    // if the service playlist is not the manager playlist either, do nothing
                    if (!service.isSamePlaylist(manager)) {
                        // The service is playing some other playlist, so it is left as it is and
                        // the manager playlist is not installed.
                        return;
                    }
                    // sync index from service playlist
                    int trackIndex = service.getCurrentIndex();

                    // The index is recomputed when the service has none, or when its item at that
                    // index is not the item actually playing. The lookup tries the item first and
                    // then its URI, and it gives -1 when neither is found or nothing is playing.
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(service.getItem(trackIndex), audioService.getCurrentItem())) {
                        // get the currently playing item
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            // search for the track
                            trackIndex = manager.indexOf(item);
                            if (trackIndex == -1) {
                                // couldn't find the item, then try to find
                                // its URL
                                trackIndex = manager.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An invalid index, including -1, leaves the manager playlist's own current
                    // index unchanged.
                    if (manager.isValidIndex(trackIndex)) {
                        manager.setCurrentIndex(trackIndex);
                    }
                }
                // sync state from the service
                manager.playbackState = audioService.getPlaybackState();
            }
            // sync the playlist to the service
            audioService.setPlaylist(manager);
            // Player type 3 is the value this activity sets on the service everywhere, here and in
            // every other call that hands it a playlist or starts playback.
            audioService.playerType = 3;
        }
    }

    /**
     * Reuses one Toast instance, replacing its text on each call, rather than creating a new toast
     * per message. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // create the toast
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            // if the toast is valid
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Recolours the playback controls. A value of -1 means the text colour is read from the
     * toolbar theme, and any other value is used directly. The tinted colour is then derived from
     * the theme's accent. themeRes is reused first for the theme id and then for the extracted
     * colour.
     */
    private void applyThemeColor(int vibrantColor) {
        int themeRes;

        // reset the text color
        if (vibrantColor == -1) {
            // get the toolbar theme resource id
            themeRes = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            // If the toolbar theme attribute does not resolve (0), textColor keeps its previous
            // value, which initially is the 0xDFFFFFFF default.
            if (themeRes != 0) {
                // extract the text color from the toolbar theme
                themeRes = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                // replace the cached color
                textColor = themeRes;
            }
        } else {
            textColor = vibrantColor;
        }
        // generate tinted text colour
        tintedTextColor = textColor;
        // get the toolbar theme resource id
        themeRes = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        // Without a toolbar theme, the tinted colour stays equal to textColor.
        if (themeRes != 0) {
            // extract the tinted text color from the toolbar theme
            tintedTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeRes), textColor);
        }

        // get playback indicator and control buttons; use vibrant text colour
        ImageView imgView = (ImageView) findViewById(R.id.play);

        // Each view is looked up and tinted only if it exists in the current layout.
        if (imgView != null) {
            imgView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) findViewById(R.id.pause);
        if (imgView != null) {
            imgView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        imgView = (ImageView) findViewById(R.id.stop);
        if (imgView != null) {
            imgView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // sets the selected track as a ringtone, notification or alarm sound
    private void setSystemSound(int trackIndex, int type) {
        // Get the external storage state
        String state = Environment.getExternalStorageState();

        // Runs a chain of checks, each failing with its own long toast: external storage must be
        // mounted, a playlist must exist, the index must be valid, the item must not be a live
        // stream, and a ringtone needs phone service. Only then is SetRingtoneService started. Its
        // result arrives as a RINGTONE_SET or ERROR broadcast.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // get the selected track info
                AudioItem audioItem = (playlist.isValidIndex(trackIndex)
                        ? playlist.getItem(trackIndex)
                        : null);

                if (audioItem != null) {
                    // if the item is for an Internet stream
                    if (audioItem.type.isLiveStream())
                    {
                        Toast
                                .makeText(this,
                                        getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
                                        Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // ringtones are not permitted on devices without phone service
                        if (!hasPhoneService() && type == FILE_SAVE_RINGTONE) {
                            // Only ringtones need phone service, so notification and alarm sounds
                            // are still allowed on devices without it.
                            Toast
                                    .makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            // The service receives the item itself, the playlist's folder and the
                            // save type (1, 2 or 4).
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);

                            serviceIntent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            serviceIntent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            serviceIntent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast
                            .makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast
                        .makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            // the sound can't be set because external storage is not available
            Toast
                    .makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                                getSoundTypeLabel(type)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Looks up the time view once and caches it. onStop does not clear this reference, unlike the
     * title view.
     */
    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Makes the given row current and asks the service to play it. It requires recyclerView to
     * exist, since the item comes from the adapter. If the adapter has no item or the service is
     * not bound, only the local index changes and nothing is sent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        } else {
            item = null;
        }
        // The whole playlist goes to the service before the play intent, so that the TRACK_INDEX
        // extra is interpreted against this playlist.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlayOnLoad(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

            playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing the cached title view forces the next syncPlaybackUi to fetch the
            // now-playing text again, because it updates the title only when this reference is
            // null.
            trackTitleView = null;
            // if the player is not bound
            if (!playerBound) {
                bindRequested = true;
                // The play intent doubles as the bind intent. syncPlaybackUi then runs from the
                // connection callback instead of here.
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    private void setTrackTitle(String title) {
        // Stored even if the view is missing, so the title can be saved and restored and compared
        // in the Stopped handling.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps a save type to its localised label. Only the FILE_SAVE constants are accepted. Any
     * other value, including the menu code 3, throws IllegalArgumentException, so callers must
     * translate codes before calling.
     */
    private String getSoundTypeLabel(int type) {
        int resId;

        switch (type) {
            case FILE_SAVE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case FILE_SAVE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case FILE_SAVE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private static String getEventName() {
        // Lower-cases the activity type and adds a suffix, giving "radio_event".
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * Starts a fresh expansion of the playlist from its resource arrays. The expander builds only
     * the playlist's name, id and modes, that playlist is handed to the manager, and the EXPAND
     * action carries the array ids. The result comes back as a PLAYLIST_EXPANDED broadcast, which
     * reads the manager's playlist again. The refresh progress indicator is shown until then.
     */
    private void expandPlaylist() {
        // create action intent
        Intent actionIntent = new Intent(
                "com.dorvavia.Disco.Radio.Radio81462.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio81462_PlaylistManager.class);

        // create a playlist expander
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        // set properties
        expander.name = PLAYLIST_KEY;
        // Repeat is reset to OFF here, but the receiver later copies the activity's current repeat
        // mode onto the expanded playlist.
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        // build and set the playlist to expand
        Playlist playlistToExpand = expander.build();

        // Placed in the manager's static slot. The PLAYLIST_EXPANDED handler reads back from the
        // same slot through getLoadedPlaylist.
        Radio81462_PlaylistManager.setLoadedPlaylist(playlistToExpand);

        // add properties
        actionIntent.putExtra(
                "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio81462_track_files);

        actionIntent.putExtra(
                "com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio81462_track_titles);

        actionIntent.putExtra(
                "com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio81462_track_descriptions);

        actionIntent.putExtra(
                "com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio81462_track_types);

        actionIntent.putExtra(
                "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);

        // Requests that the manager also save the expanded playlist to PLAYLIST_FILENAME.
        actionIntent.putExtra(
                "com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // start the playlist manager service
        startService(actionIntent);

        // If the options menu does not exist yet, this only sets refreshInProgress, and
        // onCreateOptionsMenu starts the progress later.
        updateRefreshMenuItem();
    }

    /**
     * Binds the current playlist to the list, restores the saved scroll position and starts a
     * cache sync. It then consumes a pending autoplay, but only when the service is stopped, or
     * paused on a different playlist, so as not to disturb playback of this playlist that is
     * already under way.
     */
    private void refreshPlaylistView() {
        // Returns early before onCreate has created the list. The autoplay request then waits for
        // the connection callback.
        if (recyclerView == null) {
            return;
        }
        // if the recycler view has not yet been given an adapter
        if (recyclerView.getAdapter() == null) {
            // create the adapter and attach it
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio81462);

            // The activity serves as the adapter's context, item-click listener and context-menu
            // listener.
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // get the latest index
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            // Reads the first-visible position written by savePlaybackState, or 0 if none was
            // stored.
            int firstVisibleItemPos = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItemPos);
            }
        }
        // sync the entries' cache states
        if (audioCacheService != null) {
            // The cache state can only be synced once the cache service is bound. Otherwise the
            // cache connection callback starts the sync instead.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
        // if a playlist is loaded and the audio service is created
        if (playlist != null && audioService != null) {
            // if autoplay was set to a valid value
            if (autoPlayTrack >= 0) {
                // flag indicating whether the loaded playlist and audio service's playlist are
                // the same
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // if the audio service is active or the service is paused but playing a
                // different playlist
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    // play the track
                    playTrack(autoPlayTrack);
                }
                // Cleared even when playback was skipped because the service was busy, so the
                // request is dropped rather than retried later. For example, autoPlayTrack 3 with
                // the service paused on this same playlist results in no playback and a value of
                // -1.
                autoPlayTrack = -1;
            } else if (playbackPending) {
                // flag indicating whether the loaded playlist and audio service's playlist are
                // the same
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // if the audio service is active or the service is paused but playing a
                // different playlist
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    // start playing the first track
                    playTrack(0);
                }
            } else {
                // the playback pending trigger was not set, so return without resetting it
                return;
            }
            // Reached after either branch, so one call consumes the pending request whether or not
            // a track actually started.
            playbackPending = false;
        }
    }

    /**
     * Opens the named app-wide preferences file rather than the per-activity file returned by
     * getPreferences.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode in order: the saved PLAYLIST_MODE preference, then the activity
     * playlist, then the service, and SEQUENTIAL as the last fallback. The saved string is
     * converted with valueOf, so it must be an exact constant name like the ones setShuffleMode
     * writes.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // Returns -1 when no row is completely visible, for example when the list is empty.
            int mListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // if no index could be found, default to 0
            if (mListIndex == -1) {
                mListIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", mListIndex);

                    if (playlist != null) {
                        // The playback state name and current index are written only when a
                        // playlist exists. The list position is written either way.
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes the values synchronously before onPause continues.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds the same playlist as this activity, whether or not audio is
     * playing. Most playback UI updates are gated on this.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && 
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        boolean canEdit;

        // From API 23 on, writing system settings needs the separate grant that
        // Settings.System.canWrite reports. Earlier versions need no such grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canEdit = (Settings.System.canWrite(this));
        } else {
            // API below 23 has no special settings permission requirement
            canEdit = true;
        }
        return canEdit;
    }

    /**
     * Returns true when the device has no TelephonyManager at all. It returns false only when a
     * manager exists and reports PHONE_TYPE_NONE.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    /**
     * Shows refresh progress by expanding the refresh item's action view. Before the menu exists,
     * it sets refreshInProgress so that onCreateOptionsMenu calls this again once the item is
     * available. Once shown, the flag is cleared.
     */
    private void updateRefreshMenuItem() {
        // if the menu item is not available yet, start the progress once it is
        boolean startProgress = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgress = false;
        }
        refreshInProgress = startProgress;
    }

    /**
     * Collapses the progress view if there is one and always clears the deferred flag, so a menu
     * created later will not restart it.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Copies the service's state into the controls, but only while the service holds this
     * playlist. With a track, the time is shown and the per-second updater is scheduled if
     * playing. Without a track, the time shows 0:00. The play or pause button is updated either
     * way.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                // The title is fetched only when the cached view reference is null, as it is after
                // onStop or playTrack. Otherwise the text set by now-playing broadcasts is kept.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // get the updated position; show 0:00 if it is unavailable (== -1)
                int position = audioService.getCurrentPosition();

                setTimeText((position != -1
                        ? TimeFormatter.format(position)
                        : "0:00"));

                // if playing, start the progress updater
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // The first update runs one second after this call, and after that
                    // progressUpdater reposts itself.
                    timeCurrentView.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            } else {
                setTimeText("0:00");
            }
            // update buttons
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Puts the activity's playlist in the manager's static slot and then sends SAVE with the
     * filename. Completion is announced as a PLAYLIST_SAVED or ERROR broadcast.
     */
    private void savePlaylist() {
        // create action intent
        Intent actionIntent = new Intent(
                "com.dorvavia.Disco.Radio.Radio81462.PlaylistManager.action.SAVE",
                null,
                this,
                Radio81462_PlaylistManager.class);

        // add properties
        actionIntent.putExtra(
                "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);

        // set playlist in playlist manager
        Radio81462_PlaylistManager.setLoadedPlaylist(playlist);
        // start save action

        startService(actionIntent);
    }

    // returns whether the cached file at the given path exists
    static boolean isFileCached(Radio81462 activity, String path) {
        // Static so that CacheSyncTask can call it from its background thread with an explicit
        // activity. It returns false when the cache service is unbound or the path is null or
        // empty. Otherwise the cache service maps the path to the file that is checked.
        return activity.audioCacheService != null && path != null && path.length() > 0
                && new File(activity.audioCacheService.getFilePath(path)).exists();
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored, so they never reach playTrack.
        if (index < 0) {
            return;
        }
        // send the playlist to the service
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu encodes the action in the group id and the track index in the item id, and
     * onContextItemSelected reads both back. Track info (6) is added only for a real item,
     * ringtone (1) also needs phone service, and each other entry depends on its allow flag.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // An invalid index produces no menu entries at all.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasPhoneService()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio81462_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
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
     * Runs on return from the write-settings screen. If access is now granted, the remembered
     * request continues into the storage-permission step. Otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // check for the WRITE SETTINGS permission request (from Settings)
        if (requestCode == REQUEST_EDIT_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                // Both values must still be set, since a dialog cancel or an earlier completion
                // could have cleared them.
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setSystemSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        // let the superclass handle the remaining requests
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons. Play, pause and stop go to the service as Intents. Previous
     * and next go to the service only when it holds this playlist, and otherwise they move the
     * local index and redraw the list. Shuffle toggles the mode, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // send the playlist to the service
                audioService.setPlaylist(playlist);
                // The playlist is sent before the intent, so the index extra refers to this
                // playlist. Without a playlist, index 0 is requested.
                audioService.playerType = 3;
                // start playing the current track
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());

                playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);

                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause and stop do nothing while the service is not bound.
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // check if the audio player is playing this playlist
            if (isPlaylistPlaying()) {
                // send the previous Intent to the audio service
                startService(new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass()));
            } else {
                // Only the activity's copy of the index moves here. The service is not told, so
                // the change takes effect when play is pressed next.
                if (playlist != null) {
                    playlist.previous();
                    // update the list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // check if the audio player is playing this playlist
            if (isPlaylistPlaying()) {
                // send the next Intent to the audio service
                startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    // MANUAL tells the playlist that the user asked for the next track, as opposed
                    // to an automatic advance.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    // update the list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // get the current shuffle mode, and toggle it
            Playlist.ShuffleMode mode;

            // The current mode is read through getPlaylistMode, so the stored preference decides
            // the toggle, not the playlist field.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // get the current repeat mode, and increment it
            Playlist.RepeatMode mode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);

            // The starting mode comes from the playlist field, or OFF without a playlist. For
            // example, ONE_TRACK becomes ALL_TRACKS and shows the "repeating all songs" toast.
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    // set repeat all
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    // set repeat off
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Handles the context-menu entries. The item id is the track index, and the group id selects
     * the action. Sound actions first make sure write-settings access exists, then storage
     * permission. Cache actions use the bound cache service directly or fall back to a start
     * Intent. Unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // the item id holds the index of the track to act on
        int trackIndex = item.getItemId();

        // An item id of -1 carries no track index, so the superclass handles the item.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        // the group id holds the action
        switch (item.getGroupId()) {
            case 1: // ringtone
                if (ringtoneAllowed) {
                    // Without write-settings access, the request is parked and the Settings round
                    // trip resumes it through onActivityResult.
                    if (canWriteSettings()) {
                        setSystemSoundWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(1, trackIndex);
                    }
                }
                break;
            case 2: // notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSystemSoundWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(2, trackIndex);
                    }
                }
                break;
            case 3: // alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSystemSoundWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(3, trackIndex);
                    }
                }
                break;
            case 4: // share
                if (shareAllowed) {
                    Intent intent = null;

                    // get the selected track info
                    AudioItem audioItem;

                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Share builds the text from the selected row. The fallback to the
                            // station name applies only if the built text is empty.
                            String nowPlayingText = buildNowPlayingText(audioItem);

                            // if there is no text to share
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        StationNames.getName(this, accentColor));
                            }
                            // create the sharing intent
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6: // Track Info
                // get the selected track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();

                        // This only records the item and opens the progress dialog. The fetch
                        // itself starts in onPrepareDialog, which runs before the dialog is shown.
                        pendingTrackInfoItem = audioItem;
                        // show the progress dialog to prevent the user from
                        // invoking track info again until the first request has
                        // completed
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Downloads a track for offline use and plays it when finished. A PendingIntent
            // targeting the audio service's PLAY action is built, with the track index, playlist
            // id and a nested PendingIntent that reloads the playlist. The cache service receives
            // it and fires it after the download.
            case 11: // Save offline
                if (playlist != null) {
                    // get the selected track info
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    // Downloads are refused for items that are not downloadable and for live
                    // streams.
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        // using a unique request code prevents cancellation
                        int requestCode = IdGenerator.next();

                        // The playlist id lets the service match the intent to the right playlist,
                        // and the manager prefix and load intent let it reload that playlist when
                        // it fires.
                        Playlist playlistForService = playlist;
                        String finalTitle = audioItem.title;

                        // audio service
                        Intent actionIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.PLAY",
                                null, this, AudioService.class);

                        actionIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX",
                                trackIndex);
                        actionIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);

                        if (playlistForService != null) {
                            actionIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_ID",
                                    playlistForService.id);
                        }
                        actionIntent.putExtra(
                                "com.dorvavia.Disco.Radio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio81462_PlaylistManager.getActionPrefix());

                        if (finalTitle != null && !finalTitle.isEmpty()) {
                            actionIntent.putExtra("com.dorvavia.Disco.Radio.extra.TITLE",
                                    finalTitle);
                        }
                        // audio playlist manager
                        Intent loadIntent = Radio81462_PlaylistManager
                                .createLoadIntent(this, PLAYLIST_FILENAME);
                        // audio service load playlist intent
                        actionIntent.putExtra(
                                "com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // Two PendingIntents whose intents match and whose request codes are equal
                        // are shared by Android. Each download therefore gets fresh codes from
                        // IdGenerator, so it keeps its own PLAY intent.
                        PendingIntent pendingActionIntent = PendingIntent
                                .getService(this, requestCode, actionIntent, 0);

                        if (pendingActionIntent != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // Intent with AUTOPLAY true and the PendingIntent starts the service.
                            if (audioCacheService != null) {
                                // download and play when done
                                audioCacheService.download(audioItem.uri, false, true,
                                        pendingActionIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);

                                downloadIntent.putExtra(
                                        "com.dorvavia.Disco.Radio.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra(
                                        "com.dorvavia.Disco.Radio.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra(
                                        "com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT",
                                        pendingActionIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;
            // Queues a download without playback. When the cache service is unbound, the Intent
            // carries AUTOPLAY false and no PendingIntent.
            case 12: // Add offline
                if (playlist != null) {
                    // get the selected track info
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);

                            downloadIntent.putExtra(
                                    "com.dorvavia.Disco.Radio.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra(
                                    "com.dorvavia.Disco.Radio.extra.AUTOPLAY",
                                    false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service. When it is unbound, this entry does
            // nothing.
            case 13: // Cancel offline
                if (playlist != null && audioCacheService != null) {
                    // get the selected track info
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both entries share one path: the row becomes current and is sent to the service for
            // playback.
            case 14: // Play
            case 15: // Go to
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // Pause
                if (audioService != null && playlist != null) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                    // Pause and stop apply only when the service holds this playlist and the
                    // chosen row is its current track, so they never affect another playlist's
                    // playback.
                    if (sameList && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlayOnLoad(false);
                        // send the pause Intent to the audio service
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (sameList && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlayOnLoad(false);
                        // send the stop Intent to the audio service
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                }
                break;
            case 18: // Reset
                if (audioService != null && playlist != null) {
                    boolean updated = false;

                    // flag indicating whether the loaded playlist and audio service's playlist are
                    // the same
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                    // For the current track, the service replays it and its stored progress is
                    // reset to 0. For any other track, only the cache progress is reset, which
                    // needs the cache service. The list is redrawn only when something was
                    // changed.
                    if (sameList && playlist.isCurrentIndex(trackIndex)) {
                        // set player properties and reset the audio service
                        audioService.playerType = 3;
                        audioService.setAutoPlayOnLoad(false);
                        audioService.replay();
                        if (audioCacheService != null) {
                            // reset progress
                            String selectedUrl = playlist.getUri(trackIndex);

                            audioCacheService.setItemProgress(selectedUrl, 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        // reset progress
                        String selectedUrl = playlist.getUri(trackIndex);

                        audioCacheService.setItemProgress(selectedUrl, 0);
                        updated = true;
                    }

                    if (updated) {
                        // update the list view
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // Delete
                if (playlist != null) {
                    // get the selected track info
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        // Deletion goes to the bound cache service, or else through a DELETE
                        // Intent carrying the item's URI.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            // ask the audio cache service to delete the file
                            Intent cacheIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);

                            cacheIntent.putExtra(
                                    "com.dorvavia.Disco.Radio.extra.FROM_URI",
                                    audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the screen in order: inflate the controls stub, wire the buttons, create the list,
     * restore saved fields, read the launch Intent, then obtain the playlist. Expandable playlists
     * are requested from the manager asynchronously. Other playlists are built at once from
     * resources and shown. The services are bound only in onStart, so autoplay is normally
     * completed by the connection callback.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager is needed by onStart to register the three receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        boolean showingProgress = false;

        // initialize toolbar title
        setToolbarTitle(R.string.Radio81462_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated controls with the id from their own layout instead of
            // giving them a new one.
            stub.setInflatedId(View.NO_ID);
            // inflate the controls; hide the stub if inflation failed
            if (stub.inflate() == null) {
                // A stub that produced nothing is hidden so that it takes no space.
                stub.setVisibility(View.GONE);
            }
        }

        // get playback indicator and control buttons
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

        // create the recycler view and layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain the recycler. Many later methods call recyclerView.getAdapter
        // with no null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // This runs only while the value is still unset, which is always the case on a fresh
        // instance.
        if (accentColor == -1) {
            accentColor = StationNames.getDefaultIndex(this);
        }

        // get saved state if the activity and dialogs have been previously created
        if (savedInstanceState != null) {
            // get restored properties
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys must match the ones written in onSaveInstanceState exactly, including
            // LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means a metadata fetch was interrupted. showingProgress then
            // makes the playlist request below ask for a zero maximum age.
            if (pendingTrackInfoItem != null) {
                showingProgress = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is shown at once, before any service broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // get the startup intent
        Intent intent = getIntent();

        // if the intent is valid
        if (intent != null && savedInstanceState == null) {
            // save the value indicating the track that should be automatically played, if loaded
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            // Extras are read only on a fresh start. A recreated activity has a saved bundle and
            // so does not repeat the autoplay.
            intent.getBooleanExtra("fromNotification", false);
        }
        // Creation never inherits a pending play-first-track request.
        playbackPending = false;

        // if the playlist manager is loading the playlist
        if (Radio81462_PlaylistManager.isLoading(this)) {
            // A load already running, possibly started by an earlier instance, is not started
            // again, and its broadcast will deliver the playlist. Both flags get the expandability
            // result in a single chained assignment.
            if (savedInstanceState == null) {
                refreshAvailable =
                        playlistExpandable = Playlist.isExpandable(this,
                                R.array.Radio81462_track_types,
                                R.array.Radio81462_track_files);
            }
            // An expansion in progress is reflected in the refresh indicator, which is deferred
            // until the menu exists.
            if (Radio81462_PlaylistManager.isExpanding(this)) {
                updateRefreshMenuItem();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio81462_track_types,
                    R.array.Radio81462_track_files);

            if (playlistExpandable) {
                refreshAvailable = true;
                // Max age 0 while a track-info dialog or metadata request is being restored,
                // otherwise 86400000 ms (24 hours).
                loadPlaylist(trackInfoShowing || showingProgress
                        ? 0
                        : 86400000L);
            } else {
                // create a playlist expander
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // set properties
                expander.name = PLAYLIST_KEY;

                // fill file info from resources
                expander = expander.fromResources(this,
                        R.array.Radio81462_track_files,
                        R.array.Radio81462_track_titles,
                        R.array.Radio81462_track_descriptions,
                        R.array.Radio81462_track_types);

                // set playlist properties
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle comes from the saved preference and repeat starts OFF. The playlist id
                // is this class's name.
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();

                // build the playlist
                playlist = expander.build();

                // The service is not bound yet, so this only shows the list. A pending autoplay
                // waits for onServiceConnected.
                refreshPlaylistView();
            }
        }
        // lock volume controls to media stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into its layout container. onDelayedAdLoad repeats this call.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // initialize the rotation field
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        // The current display rotation is stored when a display is available.
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes the first colouring come from the toolbar theme. onToolbarSwatchReady later
        // recolours with the swatch's text colour.
        applyThemeColor(-1);
    }

    /**
     * Creates the two dialogs. With the legacy API, a created dialog is kept until removeDialog is
     * called, and onPrepareDialog runs before each display. That is why the track-info content and
     * the fetch start live in onPrepareDialog, not here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in a field, so onPrepareDialog and onSaveInstanceState
                // can reach its child views.
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // the dialog is closing
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // the dialog is closing
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;
            // Closing the track-info dialog by OK or by cancel both clear trackInfoShowing, so it
            // is not restored after recreation.
            case DIALOG_GETTING_TRACK_INFO:
                // show an indeterminate progress dialog while the track info loads
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                // add cancel trigger to stop task if the user presses cancel
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running fetch, forgets the pending item and
                        // discards the cached dialog, so the next request builds a new one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            // reset pending item
                            pendingTrackInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                // Ids this activity does not own are created by the superclass.
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Builds the options menu. Share is pinned to the action bar or removed depending on
     * showShareAction. Refresh is kept, with its reference stored, only when refreshAvailable, and
     * a deferred progress request is started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // reveal the share option if permitted
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            // remove the share action
            menu.removeItem(R.id.share);
        }
        // show / hide refresh option
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Completes a progress request that updateRefreshMenuItem deferred because the menu
            // did not exist yet.
            if (refreshInProgress) {
                updateRefreshMenuItem();
            }
        } else {
            // Clearing the reference makes updateRefreshMenuItem and hideRefreshProgress skip the
            // removed item.
            refreshMenuItem = null;
            // remove the refresh action
            menu.removeItem(R.id.refresh);
        }

        // let the superclass complete the menu
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // call superclass
        super.onDelayedAdLoad();

        // show the ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // cancel metadata load if still pending
        if (metadataTask != null) {
            // Cancelled here so that no metadata result reaches this destroyed instance.
            metadataTask.cancel(true);
            metadataTask = null;
        }
        // The service reference is dropped here, not in onStop. Until then, other methods may
        // still use it after unbinding.
        pendingTrackInfoItem = null;

        // remove service references
        audioService = null;
        // call the superclass method
        super.onDestroy();
    }

    /**
     * Handles menu actions. handled starts true, and any case that sets it to false also lets the
     * superclass act. The shuffle items always pass on after applying the mode, while the repeat
     * items pass on only when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // assume handled and assign false where the superclass should handle the item
        boolean handled = true;
        Playlist.ShuffleMode mode;
        // get selected item ID
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistView restores
                // it once PLAYLIST_EXPANDED arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String nowPlayingText = "";

                // if the audio service is loaded and has a valid track
                if (audioService != null && audioService.hasTrack()) {
                    // get the track title
                    String audioItemTitle = audioService.getNowPlayingText();
                    // The service's text is used unless it is empty or equals the no-track
                    // placeholder. A shareable URI of the current item is then appended after a
                    // space.
                    if (audioItemTitle != null && audioItemTitle.length() > 0 &&
                            !audioItemTitle.equals(getString(R.string.no_track)))
                        nowPlayingText = getString(R.string.listening_to, audioItemTitle);
                    // get the current audio item
                    AudioItem audioItem = audioService.getCurrentItem();
                    // if the item shows a URL, append it
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else {
                    // Without a service track, the playlist's current item is used through
                    // buildNowPlayingText. With no current index, the text stays empty and the
                    // station fallback applies.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        // get the selected track info
                        AudioItem audioItem = playlist.getCurrentItem();

                        nowPlayingText = buildNowPlayingText(audioItem);
                    }
                }
                // if there is no text to share
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            StationNames.getName(this, accentColor));
                }
                // create the sharing intent
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);

                // start the sharing activity
                startActivity(intent);
                break;
            case R.id.shuffle_mode_on:
                // set shuffle mode to Shuffle, and let the superclass handle the item too
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                // false here means the superclass also receives the shuffle item after the mode
                // has been applied.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                // set shuffle mode to Sequential, and let the superclass handle the item too
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
                // set repeat mode to All Tracks
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    // Without a playlist the repeat choice is not applied here and goes to the
                    // superclass instead.
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                // set repeat mode to One Track
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                // set repeat mode to Off
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            // The menu stop item sends the same STOP action as the stop button.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                }
                break;
            default:
                handled = false;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        // call the superclass method
        super.onPause();

        // The list position and playback state are saved every time the activity leaves the
        // foreground.
        savePlaybackState();

        retainingConfig = false;
    }

    /**
     * Fills or drives the two dialogs before each display. For track info, each section (artist,
     * album, year, statistics, description) is shown with its heading and divider only when its
     * text is non-empty, and hidden otherwise. For the progress dialog, this is where the metadata
     * fetch starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // call superclass
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled when the dialog is not meant to be showing or its view has not
            // been inflated.
            if (trackInfoShowing && trackInfoView != null) {
                // title
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                // An empty title falls back to the track_has_no_title string.
                if (titleView != null) {
                    titleView.setText(
                            trackInfoTitle != null && trackInfoTitle.length() > 0
                                    ? trackInfoTitle
                                    : getString(R.string.track_has_no_title));
                }
                // artist
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                // album
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                // year
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                // shoutcast metadata
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                // description
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                // Only the description section restores scrolling, and only when the description
                // is non-empty.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // scroll to the saved scroll position
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll is posted so that it runs after the view has been laid
                            // out. An immediate scrollTo would be clamped against a layout that
                            // has not been measured yet.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    // restore the saved scroll position
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // if a track info request is pending
            final AudioItem item = pendingTrackInfoItem;

            // Chooses a loader by item kind: streams use StreamInfoTask on the URL, local items
            // read the asset through MetadataLoader, and others use FileInfoTask on the URL. A
            // stream whose URL equals lastBadHtml skips the fetch.
            if (item != null) {
                // A stream with a new URL starts a statistics task whose result goes to
                // showTrackInfo. A URL that is null or equal to lastBadHtml skips the network and
                // shows the dialog with the empty info value, which gives just the item's title
                // and description.
                if (item.type.isLiveStream()) {
                    // load the stream info in the background
                    if (hasNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        StreamInfoTask.ResultListener callbacks = new StreamInfoTask.ResultListener() {
                            @Override
                            public final void onResult(StreamInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public final void onError(String url, int code) {
                                // Codes -3 and -1 keep the address in lastBadHtml. All other
                                // codes are ignored.
                                if (code == StreamInfoTask.ERROR_NO_SERVER || code == StreamInfoTask.ERROR_NOT_STATS_PAGE) {
                                    // Recording the URL makes later requests for the same stream
                                    // skip the fetch, until a different URL fails or the activity
                                    // is recreated without it.
                                    lastBadHtml = url;
                                }
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(callbacks);

                        // Stored so that cancelling the progress dialog or destroying the activity
                        // can cancel the task.
                        metadataTask = task;
                        task.execute(item.uri);
                    } else {
                        // page has not changed since the last execution
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;

                    boolean local = item.isAsset();
                    // Shared by the asset and file loaders. It closes the progress dialog and
                    // fills the cache fields. A null result leaves artist, album and year blank,
                    // and the statistics text is always cleared. It then shows the track-info
                    // dialog.
                    TrackInfoCallback callbacks = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(TrackInfo trackInfo) {
                            // The dialog is removed rather than dismissed, so the next request
                            // builds a fresh progress dialog.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            metadataTask = null;
                            trackInfoTitle = item.title;
                            if (trackInfo != null) {
                                trackInfoArtist = trackInfo.artist;
                                trackInfoAlbum = trackInfo.album;
                                trackInfoYear = trackInfo.year;
                            } else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            trackInfoShowing = true;
                            pendingTrackInfoItem = null;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    // audio item is local
                    if (local) {
                        // load using AssetFileDescriptor
                        MetadataLoader task = new MetadataLoader(callbacks);

                        metadataTask = task;
                        try {
                            String filename = item.uri;
                            String folder = (playlist != null ? playlist.folder : null);

                            // A non-empty playlist folder is prefixed to the asset name. For
                            // example, folder "audio" and URI "a.mp3" open "audio/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            // open the file descriptor
                            AssetFileDescriptor descriptor = getAssets().openFd(filename);

                            // The descriptor is handed to MetadataLoader on its background thread.
                            task.execute(descriptor);
                        } catch (IOException e) {
                            // openFd throws IOException for a missing or compressed asset. The
                            // request then falls back to a dialog with only the title and
                            // description.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        // show the basic track info
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are neither streams nor assets are read by FileInfoTask from
                        // their URI.
                        FileInfoTask task = new FileInfoTask(callbacks);

                        metadataTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // Reached when the progress dialog is prepared without a pending item. A toast
                // reports that the metadata could not be loaded.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Toast.makeText(Radio81462.this, R.string.metadata_load_error,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu type (1 to 3) that was stored as pendingPermissionType. It is
     * mapped to the matching save type, and the sound is set only if the permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // the request code is the pending permission type
        switch (requestCode) {
            case 1: // ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, FILE_SAVE_RINGTONE);
                }
                break;
            case 2: // notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, FILE_SAVE_NOTIFICATION);
                }
                break;
            case 3: // alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, FILE_SAVE_ALARM);
                }
                break;
            // Codes outside 1 to 3 belong to the superclass.
            default:
                // call superclass
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // reset values
        pendingPermissionType = -1;
        // The pending request is cleared on every path, whether granted, denied or passed to the
        // superclass.
        pendingTrackIndex = -1;
    }

    /**
     * Refreshes the ad and brings the playlist back up to date after the activity restarts. Only
     * expandable playlists do this. An EXPANDED status triggers a fresh expansion, and a SAVED
     * status triggers a load accepting a copy up to 24 hours old.
     */
    @Override
    protected void onRestart() {
        // call superclass method
        super.onRestart();

        // if the playlist is expandable
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus plStatus = Radio81462_PlaylistManager.getStatus(this);
            // if the playlist has been expanded
            if (plStatus == PlaylistStatus.EXPANDED) {
                // expand the playlist
                expandPlaylist();
                return;
            }
            // load the saved playlist
            if (plStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // call superclass
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // call superclass
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change. onPause resets
        // the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the fields that onCreate reads back, using the same keys. The scroll position is
     * taken from the live dialog view only while the track-info dialog is showing. Otherwise the
     * previously stored value is not written and defaults to 0 on restore.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // call superclass to save any view hierarchy
        super.onSaveInstanceState(savedInstanceState);
        // save properties
        if (pendingTrackInfoItem != null) {
            // The pending item is stored only when non-null, so its presence alone tells onCreate
            // that a fetch was interrupted.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // save the track info scroll position so it can be restored
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                // The live scroll position is read into the field as well, so a dialog rebuilt
                // within this instance also uses it.
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // The refresh and expandability flags are saved, so onCreate can restore the menu and
        // playlist path without asking the manager again.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshAvailable);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services and registers the three local receivers each time the
     * activity becomes visible. onStop undoes each step. The receivers use LocalBroadcastManager,
     * so they see only broadcasts sent within this process.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // load the playback source preference setting
        playbackSource = PodcastPreferences.getPlayerType(this);

        // bind to the audio service
        if (!playerBound && !bindRequested) {
            // create service binding Intent
            bindRequested = true;
            // bindRequested is set before binding, so another onStart before the callback arrives
            // will not bind twice.
            Intent bindIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.START",
                    null, this, AudioService.class);

            // The bind Intent uses the START action and player type 3, the same type this activity
            // uses for every playback request.
            bindIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // bind the audio cache service
        if (!cacheBound) {
            // The cache binding is guarded only by cacheBound, which becomes true in the
            // connection callback.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // configure audio service broadcast receiver
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED");

            filter.addAction("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.ERROR");

            // The receivers' filters include the default category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // create the receiver object
            audioServiceReceiver = new AudioServiceReceiver();

            // register the broadcast receiver

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);

            }
        }
        // create the set ringtone receiver if it does not exist
        if (setRingtoneReceiver == null) {
            // This filter covers the SetRingtoneService completion and error broadcasts.
            IntentFilter filter = new IntentFilter();

            filter.addAction("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // This filter covers every result the playlist manager can broadcast: loaded, not loaded,
        // saved, expanded and error.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter();

            filter.addAction("com.dorvavia.Disco.Radio.Radio81462.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio81462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio81462.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio81462.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio81462.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // This uses whatever audioService reference is still held from an earlier binding. The
        // connection callback syncs again once the service is bound.
        syncPlaybackUi();
    }

    /**
     * Reverses onStart. It saves an expandable playlist unless the manager is already saving,
     * cancels the cache sync, unbinds both services, unregisters the receivers, stops the timers
     * and the blinking, and drops cached view references.
     */
    @Override
    protected void onStop() {
        // call superclass
        super.onStop();

        // save the playlist unless the playlist manager is already saving it
        if (playlistExpandable && !Radio81462_PlaylistManager.isSaving(this)) {
            // save the playlist
            savePlaylist();
        }
        // cancel sync task if still running
        if (cacheSyncTask != null) {
            // Cancelling keeps a background sync from redrawing the list after the activity has
            // stopped.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // if the music player is bound
        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
            // Both flags are reset so that the next onStart binds again.
            bindRequested = false;
        }
        // if the audio cache service is bound
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // unregister all broadcast receivers
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The progress runnable may be queued on either view, depending on whether a seek bar
        // existed when it was posted, so it is removed from both.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (blinkIndicator != null) {
            blinkIndicator.stop();
        }

        // remove class-level references to views from the layout
        trackTitleView = null;
        // Cleared so that the next syncPlaybackUi looks up the title view again and fetches fresh
        // now-playing text.
        seekBar = null;

        // Collapses any refresh progress and clears the deferred flag, so a restarted activity
        // does not show stale progress.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColour, int textColour) {
        // apply the color to the music box
        if (vibrantColour != -1) {
            // A value of -1 means the swatch has no vibrant colour, and then the controls
            // background is left unchanged.
            controlsColor = vibrantColour;
            LinearLayout llMusicBox = (LinearLayout) findViewById(R.id.music_controls);

            if (llMusicBox != null) {
                llMusicBox.setBackgroundColor(controlsColor);
            }
        }
        // apply the text color
        applyThemeColor(textColour);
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
     * Applies the playlist manager's results. On a load or expansion, the new playlist keeps the
     * activity's current repeat and shuffle modes, is handed to the service through
     * setPlaylistFromManager and is then shown. A failed load starts an expansion. Errors and
     * completed expansions hide the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dorvavia.Disco.Radio.Radio81462.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the activity's playlist is replaced, so it compares with the
                // previous playlist. A service with no playlist also counts as the same.
                boolean samePlaylist = (audioService != null ? (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist)) : false);

                // get the settings
                Playlist.RepeatMode repeatMode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
                // The modes are taken from the old playlist and from preferences, then copied onto
                // the incoming one.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // assign the playlist from the loaded playlist
                Playlist loadedPlaylist = Radio81462_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    // set playlist from loaded playlist
                    playlist = loadedPlaylist;

                    // set playlist properties
                    playlist.repeatMode = repeatMode;
                    // Overwrites whatever modes the loaded file carried.
                    playlist.shuffleMode = shuffleMode;
                    // set the incoming playlist in the audio service
                    setPlaylistFromManager(playlist);

                    refreshPlaylistView();
                    // (save after setting playlist fields, so the saved file
                    //  contains the options used)
                    savePlaylist();

                    // reset the audio service's playlist, in case
                    // it is the same as this playlist
                    if (samePlaylist) {
                        // Reinstalls the new instance in the service, including the case where
                        // setPlaylistFromManager returned early because the service's playlist was
                        // not recognised.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // update the player display
                    syncPlaybackUi();
                    // blink the time while paused
                    if (audioService != null && isPlaylistPlaying() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkIndicator != null) {
                            blinkIndicator.start();
                        }
                    }
                }
            } else if ("com.dorvavia.Disco.Radio.Radio81462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // start the expansion of the playlist
                expandPlaylist();
            } else if ("com.dorvavia.Disco.Radio.Radio81462.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Mirrors the loaded case, but does not save again, because the expansion was
                // requested with SAVE_AFTER_EXPANDING.
                boolean samePlaylist = (audioService != null ? (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)) : false);

                // get the settings
                Playlist.RepeatMode repeatMode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // assign the playlist from the expanded playlist
                Playlist expandedPlaylist = Radio81462_PlaylistManager.getLoadedPlaylist();

                if (expandedPlaylist != null) {
                    // set playlist properties
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // set the incoming playlist in the audio service
                    setPlaylistFromManager(playlist);
                    // update activity playlist view
                    refreshPlaylistView();

                    // reset the audio service's playlist if it is the same playlist
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress is hidden even when no expanded playlist is available.
                hideRefreshProgress();
            } else if ("com.dorvavia.Disco.Radio.Radio81462.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // nothing to do
            } else if ("com.dorvavia.Disco.Radio.Radio81462.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // The status string must name a PlaylistStatus constant for valueOf to
                    // succeed. Only ERROR_EXPANDING changes the UI, by ending the refresh
                    // progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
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
     * Translates the audio service's broadcasts into display updates: playback state changes,
     * position, now-playing text and error text. Broadcasts are ignored unless the service holds
     * this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // don't handle notifications that don't deal with the playlist managed by this
            // activity
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED".equals(action)) {
                // The state must be the name of an AudioService.PlaybackState constant for valueOf
                // to accept it.
                String stateString = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.STATE");

                intent.getIntExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 0);

                // update display depending on current state of playback
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // While a track prepares, the pause button shows, blinking stops with the time
                    // left visible, and the time resets to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if (blinkIndicator != null && timeCurrentView != null) {
                            blinkIndicator.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        break;
                    // On stop, the seek bar is looked up if needed, the progress resets, blinking
                    // stops, and the title is cleared unless it already shows the no-track
                    // placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkIndicator != null && timeCurrentView != null) {
                            blinkIndicator.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // clear the track title
                            setTrackTitle("");
                        }
                        break;
                    // syncPlaybackUi restarts the per-second progress updater for the resumed or
                    // newly started track.
                    case Playing:
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinkIndicator != null && timeCurrentView != null) {
                            blinkIndicator.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // A paused track shows the play button, and the time display blinks until a
                    // later state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkIndicator != null) {
                            blinkIndicator.start();
                        }
                        break;
                    default:
                        break;
                }
                // update the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                // Every state change redraws the list so that the rows' playback indicators
                // follow.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when missing. The seek bar moves only if it has
                // been looked up.
                if (seekBar != null) {
                    // get the new position
                    int position = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    // get the new position
                    int position = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // get displayable now-playing text
                String nowPlayingText = intent.getStringExtra(
                        "com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no-track placeholder. While stopped, any other text
                // becomes blank unless the title already shows the placeholder. For example, text
                // "Song" arriving after a stop while the title reads "Song" produces an empty
                // title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() ==
                        AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.dorvavia.Disco.Radio.broadcast.ERROR".equals(action)) {
                // An error message replaces the title. A missing message leaves the title
                // unchanged.
                String errorMessage = intent
                        .getStringExtra("com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Runs in the background to reconcile cache entries with the files on disk and with the
     * service's playback. Keep flags follow file existence and stale playing or streaming marks
     * are set to stopped. Queued items are re-enqueued when downloads are allowed, and the current
     * track's entry gets its live status. The result says whether anything changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Set by the creator before execute. The task reads the activity's fields directly from
         * its background thread.
         */
        Radio81462 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // sync the cache database state with the playlist and the stored files
            Playlist pl = activity.playlist;
            // The service reference is read once, so the whole pass works with a single reference
            // even if the field changes meanwhile.
            AudioService audioService = activity.audioService;
            boolean entryChange = false;

            // if the playlist is valid and the cache service is created
            if (pl != null && activity.audioCacheService != null) {
                // Network state is read once per run, so every item in this pass sees the same
                // connection value.
                boolean hasConnection = NetworkState.isDownloadAllowed();
                // if the audio service is created
                if (audioService != null) {
                    // When the service plays a different playlist, the empty item stands in for
                    // the playing item, and isPlayTrack is also gated on samePlaylist wherever it
                    // is used.
                    boolean samePlaylist = pl.isSamePlaylist(audioService.getPlaylist());
                    // the current item of the audio service
                    AudioItem playItem =
                            (samePlaylist ? audioService.getCurrentItem() : AudioItem.empty());
                    int size = pl.size();

                    for (int i = 0; i < size; i++) {
                        // Each iteration checks for cancellation, so onStop can end a long pass
                        // early.
                        if (isCancelled()) {
                            break;
                        }
                        // get the current item in the playlist
                        AudioItem item = pl.getItem(i);

                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean isPlayTrack = item.isSameAs(playItem);

                        // if the item is in the audio cache
                        if (activity.audioCacheService.contains(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);

                            // if a file is flagged to be kept, but it no longer exists
                            if (cacheItem.cached) {
                                // A keep flag survives only with the file present; otherwise it
                                // is cleared.
                                if (!isFileCached(activity, cacheItem.fileName)) {
                                    // A kept entry whose file has disappeared loses its keep flag.
                                    activity.audioCacheService.setItemFlag(url, false);
                                    entryChange = true;
                                }
                            } else {
                                // if a file is downloaded, restore the flag if it still exists,
                                // otherwise reset the status
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry gets its keep flag back when the file
                                    // exists, or drops to NONE. Either way it counts as a change.
                                    if (isFileCached(activity, cacheItem.fileName)) {
                                        // A DOWNLOADED entry without the keep flag gets the flag
                                        // back when the file exists, or returns to NONE when it
                                        // does not.
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                    entryChange = true;
                                }
                            }
                            // The state is taken from the CacheItem fetched before the flag and
                            // status updates above.
                            CacheItem.CacheState state = cacheItem.state;

                            // if the item is queued for download
                            if (!hasConnection || state != CacheItem.CacheState.QUEUED) {
                                // if the item shows "playing" or "streaming" and the
                                // corresponding track is not playing
                                if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isPlayTrack)) {
                                    // A row still marked playing or streaming is set to STOPPED
                                    // when it is not the service's current track on this playlist.
                                    // Queued items are skipped here only when downloads are
                                    // allowed, because they are re-enqueued instead.
                                    activity.audioCacheService.setItemStatus(url,
                                            CacheItem.CacheState.STOPPED);
                                    entryChange = true;
                                }
                            } else {
                                // item is queued for download; enqueue it if it is downloadable
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    // Only downloadable, non-stream items are queued again.
                                    activity.audioCacheService.enqueueDownload(item.uri);
                                }
                            }
                        }
                        // if this is the audio service's current item, sync its playback state
                        if (samePlaylist && isPlayTrack) {
                            // The service's current track is marked STREAMING or PLAYING while
                            // audio plays and PAUSED while paused. In any other state its status
                            // is left alone.
                            boolean isPlaying = audioService.isPlaying();

                            // if the audio service is playing
                            if (isPlaying) {
                                if (audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(url,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(url,
                                            CacheItem.CacheState.PLAYING);
                                }
                                entryChange = true;
                                // otherwise, if it is paused, flag it as paused
                            } else if (audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(url,
                                        CacheItem.CacheState.PAUSED);
                                entryChange = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the keep-flag and file-existence reconciliation
                    // runs, and playback states are left as stored.
                    int size = pl.size();

                    // for all items in the playlist
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        // get the current item in the playlist
                        AudioItem item = pl.getItem(i);

                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;

                        // if the item is in the cache
                        if (activity.audioCacheService.contains(url)) {
                            // load the cache item
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);

                            // is the file flagged for keeping
                            if (cacheItem.cached) {
                                // if the file still exists, nothing changes
                                if (isFileCached(activity, cacheItem.fileName)) {
                                    // The kept file still exists, so the entry needs no change.
                                    continue;
                                } else {
                                    // clear the flag
                                    activity.audioCacheService.setItemFlag(url, false);

                                    // entry changed
                                    entryChange = true;
                                }
                            } else {
                                // if the item is flagged as downloaded
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // if the file still exists
                                    if (isFileCached(activity, cacheItem.fileName)) {
                                        // set the flag again
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        // set the state to not downloaded
                                        activity.audioCacheService
                                                .setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    // entry changed
                                    entryChange = true;
                                }
                            }
                        }
                    }
                }
            } else if (pl != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The changed flag is boxed as the task's result for onPostExecute.
            return new Boolean(entryChange);
        }

        @Override
        protected final void onCancelled() { }

        /**
         * Runs on the main thread after the pass completes.
         */
        @Override
        protected final void onPostExecute(Object result) {
            // get the result flag
            Boolean entryChanged = (Boolean) result;

            // if the sync task was not cancelled and an update is needed
            if (isCancelled() || !entryChanged) {
                // A cancelled pass or one that changed nothing leaves the list as it is.
                return;
            }
            // ensure the resources are still available
            if (activity.recyclerView != null) {
                // get the adapter
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                // update the list
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
