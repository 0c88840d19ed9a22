/*
 * Shows a radio playlist in a RecyclerView and drives playback by sending intents to a bound
 * AudioService, while a bound AudioCacheService tracks which tracks are downloaded. The playlist
 * is either built straight from four resource arrays or, when those arrays can be expanded, loaded
 * or expanded by the Radio76609_PlaylistManager service, whose local broadcasts hand the result
 * back through a static current-playlist slot. onStart binds both services and registers three
 * local receivers, onStop saves, cancels and undoes all of that, and onServiceConnected reconciles
 * this activity's playlist with the one the service already holds. Track-info dialogs are managed
 * dialogs filled by background tasks, and setting a track as ringtone, notification or alarm sound
 * first passes the write-settings and storage-permission steps before SetRingtoneService is
 * started.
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
 * Also serves as the click listener for the transport buttons and as the adapter's item-click and
 * context-menu callbacks, so AudioListAdapter reports list positions straight back into this
 * activity.
 */
public class Radio76609 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    //==============================================================================================
    // Details
    //
    // Package: com.dorvavia.Disco.Radio
    //
    // Notes:
    //  - The layout has no 'empty' view
    //==============================================================================================

    //----------------------------------------------------------------------------------------------
    // Code
    //----------------------------------------------------------------------------------------------
    static final String APP_NAME = "Radio";
    /**
     * Name of the SharedPreferences file that holds the PLAYLIST_MODE and REPEAT_MODE strings; the
     * list scroll index and playback state go to getPreferences instead, which is a separate
     * per-activity file.
     */
    static final String PREFS_NAME = "com.dorvavia.Disco.Radio.AudioActivity";

    /**
     * One file name is used for every manager request (load, save, expand) and for the load intent
     * that the download-and-play path attaches, so all of them read and write the same stored
     * playlist.
     */
    static final String PLAYLIST_FILENAME = "Radio76609_playlist.json";
    /**
     * Suffix that getEventName appends to the lower-cased APP_NAME, giving "radio_event".
     */
    static final String EVENT_NAME = "_event";
    /**
     * Intent extra read only on a fresh start (no saved state); it holds the list index to start
     * once both the playlist and the service are available.
     */
    static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    static final String FROM_NOTIFICATION = "fromNotification";
    /**
     * Request code for the system write-settings screen; onActivityResult checks it, and it is
     * kept apart from the codes 1 to 3 that the storage-permission request uses.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Keys under which onSaveInstanceState stores the track-info dialog state and UI flags, and
     * which onCreate reads back after recreation.
     */
    private static final String TRACK_INFO_PDATA_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_SHOWING_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    /**
     * Saved so that a stream whose statistics fetch already failed is still skipped after
     * recreation.
     */
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    /**
     * needRefreshAction, playlistExpandable and startProgressWhenReady are saved under these keys,
     * so onCreateOptionsMenu and the refresh progress behave the same after recreation.
     */
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String LIST_INDEX_KEY = "listIndex";

    /**
     * Ids for the managed dialogs that showDialog, onCreateDialog and onPrepareDialog handle: one
     * for the progress dialog shown while info is fetched, one for the result.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    private static boolean initialFlag = true;
    /**
     * Static, so all instances share one checker; isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Index into StationNames used for the fallback share text; it stays -1 only until onCreate
     * fills in the default index.
     */
    int shareSourceId = -1;
    /**
     * Item whose info is being fetched; it is non-null while the progress dialog waits, and it is
     * saved as a Parcelable so a recreated activity can start the fetch again.
     */
    AudioItem pendingItem;
    /**
     * Running info task, if any; cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared when its result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The trackInfo strings are what the info dialog shows; they are filled just before
     * showDialog(DIALOG_TRACK_INFO) and saved across recreation so the dialog can be rebuilt with
     * the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from when the info dialog is shown until OK or cancel; onPrepareDialog fills the info
     * views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's description; captured in onSaveInstanceState, reapplied
     * in onPrepareDialog, and reset to 0 for each newly fetched item.
     */
    int trackInfoScrollY;
    private int toolbarColor;
    /**
     * Volatile because the StreamInfoTask error callback writes it and UI code reads it; it holds
     * the URL of the last stream whose statistics could not be read, so isNewBadHtml can skip
     * fetching it again.
     */
    volatile String lastBadHtml;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in every onPause.
     */
    private boolean retainedInstance;
    /**
     * Playlist on screen. onServiceConnected may swap it for the service's copy, and the manager
     * receiver may replace it with a freshly loaded or expanded list; it stays null while the
     * manager is still busy at creation.
     */
    private Playlist playlist;
    private CacheSession cacheSession;
    /**
     * Looked up only when a Stopped state arrives and cleared in onStop, so the progress code must
     * treat it as optional and fall back to the time text alone.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * pendingRequestCode picks the sound type (1 ringtone, 2 notification, 3 alarm) and
     * pendingPermissionCode holds the track position; both are -1 when no request is outstanding,
     * and they carry the request across the permission dialog and the settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionCode = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick repeated messages replace its text instead of
     * queuing new toasts.
     */
    private Toast toast = null;
    /**
     * Defaults until applyThemeColor resolves the toolbar theme colours, which happens at the end
     * of onCreate.
     */
    private int themeColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStart binds only when both are false, which keeps a bind already in progress from
     * being repeated, and onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches that decide which entries onCreateItemContextMenu adds; the ringtone entry
     * also needs telephony.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Whether the toolbar keeps its share action; when false, onCreateOptionsMenu removes it.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on every blinker tick, so the time view alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread; background callbacks post dialog work through
     * it so the dialogs are touched on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored.
     */
    private String statusText;
    private int initialRotation = -1;
    /**
     * -1 means no auto-play is pending. Whichever of onServiceConnected or refreshRecycler first
     * has both the playlist and the service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirst;
    private LocalBroadcastManager broadcastManager;
    /**
     * Root view of the info dialog, inflated once in onCreateDialog and searched by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Remembers a request to show refresh progress that arrived before the options menu existed;
     * onCreateOptionsMenu acts on it once refreshItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu entry is kept; it is true only when the playlist can be expanded.
     */
    private boolean needRefreshAction;
    /**
     * Null until the menu is built or when refresh was removed, and showRefreshProgress and
     * hideRefreshProgress check for that.
     */
    private MenuItem refreshItem;
    private Radio76609.CacheSyncTask cacheTask;
    /**
     * Each receiver field is non-null only while that receiver is registered; onStart uses null to
     * decide whether to register, and onStop unregisters and clears it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioService audioService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService audioCacheService;
    /**
     * True when the track resources can be expanded by the playlist manager; it selects loading
     * through the manager in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * With APP_NAME "Radio" and EVENT_NAME "_event" this returns "radio_event".
     */
    private static String getEventName() {
        return APP_NAME.toLowerCase() + EVENT_NAME;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource rather than being
        // hard-coded.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio76609_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    // Create the audio service conn
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Runs on every (re)bind: it stores the service, refreshes the controls, restarts the
        // pause blink, and then makes the local and service playlists agree before any pending
        // auto-play starts, so the play uses the reconciled list.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // get service
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            // set flag
            serviceBound = true;

            // At this point the playlist may still be null, and refreshPlaybackUi then does
            // nothing because isPlayingThisPlaylist is false.
            refreshPlaybackUi();

            // A track left paused by an earlier session shows the blinking elapsed time as soon as
            // the activity reconnects.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets this activity's list without playing it;
                // setAutoPlayOnLoad(false) keeps loading from starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlayOnLoad(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlayOnLoad(false);
                    AudioListAdapter playlistAdapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track index wins over autoPlayFirst, and both flags are cleared
                // after one attempt so a later reconnect does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared here; audioService and serviceBinding keep their values
            // until onStop or onDestroy.
            serviceBound = false;
        }
    };

    // Cache service connection
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Once the cache service connects, it gets its current and prefetch file names, and a
        // CacheSyncTask then reconciles the cache entries with the files on disk and the playback
        // state.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // get service
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            // set flag
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.prefetch("Radio76609_cache.dat");
            // The task reads the activity field it is given in doInBackground, so that field is
            // set before execute().
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio76609.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // cacheSession is dropped together with the bound flag; audioCacheService itself keeps
            // its last value.
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    // Makes the elapsed time blink while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Sets visibility from the current flag and then flips it, so a flag of false hides the
        // time on this tick and shows it on the next.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays: it writes the position to the seek bar and
     * the time text, and reschedules itself only while isPlaying() is true, so pausing or stopping
     * ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                // With a seek bar present, the next tick is posted on the seek bar; without one,
                // it is posted on the time view.
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // -1 from getCurrentPosition means no position; the text then shows "0:00" and
                    // the seek bar gets -1 as its progress.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Seek-bar-less path; setTimeText looks the time view up if it was not cached yet.
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    setTimeText(TimeFormatter.format(currentPosition));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text as "title (album, artist, year)" with empty parts and separators left out,
     * then appends a shareable URI after a space. For example, title "Night Mix" with artist "Live
     * Set" and year "1999" but no album gives "Night Mix (Live Set, 1999)". An item without a
     * title uses its URI alone.
     */
    private String getListeningToText(AudioItem item) {
        String text = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                text = item.title;

                // The bracket is added only when at least one of album, artist or year is
                // non-empty, so a title alone has no trailing "()".
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", ";
                            text += artist;
                        }
                        if (hasYear) {
                            text += ", ";
                            text += year;
                        }
                    }
                    else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", ";
                            text += year;
                        }
                    }
                    else {
                        if (hasYear) {
                            text += year;
                        }
                    }
                    text += ")";
                }

                // The URI is appended only for items that report a shareable URI, separated by one
                // space from any text before it.
                if (item.hasShareableUri()) {
                    text = (text.length() > 0 ? text + " " : text) + item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }

        // Even an empty text is passed through the listening_to format string.
        return getString(R.string.listening_to, text);
    }

    /**
     * Codes 1 to 3 are the ones checkStoragePermissionAndSet passes to requestPermissions, and a
     * grant resumes setAsSound with the stored track position. An empty result array, which means
     * cancellation, or a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after any result, including codes handed to super, so a
        // stale track position is never reused.
        pendingRequestCode = -1;
        pendingPermissionCode = -1;
    }

    /**
     * Stores the request first because the dialog and permission callbacks read it later. If
     * storage writing is already granted, the sound is set at once; otherwise the result continues
     * in onRequestPermissionsResult, either directly or after the rationale dialog.
     */
    private void checkStoragePermissionAndSet(int requestCode, int where) {
        pendingRequestCode = requestCode;
        pendingPermissionCode = where;
        // Check if we have write permission
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Only the positive button continues to the permission request;
                                // the negative button and any other button end the flow and clear
                                // the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingPermissionCode = -1;
                                        return;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Reads pendingRequestCode at click time, so the code sent
                                        // is the one stored when the dialog was opened.
                                        ActivityCompat.requestPermissions(Radio76609.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        // Do not continue, just go to onRequestPermissionsResult()
                                        return;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingPermissionCode = -1;
                                        return;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                            }
                        });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
                // Do not continue, just go to onRequestPermissionsResult()
            }
        }
        else {
            // Same code-to-type mapping as onRequestPermissionsResult: 1 ringtone, 2 notification,
            // 3 alarm.
            switch (requestCode) {
                case 1: {
                    setAsSound(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingPermissionCode = -1;
        }
    }

    /**
     * Used when Settings.System.canWrite is false. The pending request is stored, and the positive
     * button opens the system write-settings screen for this package; the flow resumes in
     * onActivityResult with REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettings(int requestCode, int where) {
        pendingRequestCode = requestCode;
        pendingPermissionCode = where;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The "package:" data URI makes the settings screen show this
                                // app's own entry.
                                intent.setData(Uri.parse("package:com.dorvavia.Disco.Radio"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                return;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                                return;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                    }
                });
    }

    /**
     * After the write-settings screen returns, the storage-permission step runs only if writing is
     * now allowed and a request is still pending; otherwise the pending request is dropped. Every
     * request code is still passed to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionCode != -1) {
                    checkStoragePermissionAndSet(pendingRequestCode, pendingPermissionCode);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the list position, so onContextItemSelected can recover both from the
     * MenuItem. An invalid position adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
        if (playlist != null && playlist.isValidIndex(itemPosition)) {
            AudioItem item = playlist.getItem(itemPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with a phone radio, because setAsSound
            // refuses ringtones there anyway.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id set when the menu was built and uses the item id as the playlist
     * position; an item id of -1 and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    selectedItem.type.isLiveStream();
                    pendingItem = selectedItem;
                    // showDialog opens the progress dialog, and its onPrepareDialog starts the
                    // actual fetch for pendingItem.
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            // Groups 1 to 3 follow the same chain: write-settings access first (asking via the
            // settings screen if it is missing), then storage permission, then setAsSound with the
            // group as request code.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(1, itemId);
                    }
                    else {
                        requestWriteSettings(1, itemId);
                    }
                }
                return true;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(2, itemId);
                    }
                    else {
                        requestWriteSettings(2, itemId);
                    }
                }
                return true;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(3, itemId);
                    }
                    else {
                        requestWriteSettings(3, itemId);
                    }
                }
                return true;
            }
            // Shares plain text through ACTION_SEND; if the built text is empty, it falls back to
            // the station name from shareSourceId.
            case 4: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String listeningTo = getListeningToText(selectedItem);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, StationNames.getName(this, shareSourceId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            }
            // Download and play: a play intent for AudioService carrying the track index, the
            // playlist id, the manager prefix and the title, plus a PendingIntent that reloads the
            // playlist file, is wrapped in a PendingIntent that the cache service fires after the
            // download. Items that are not downloadable and live streams are skipped.
            case 11: {
                // Download and play
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh IdGenerator code. Pending intents with
                        // equal intents and the same request code would resolve to one shared
                        // PendingIntent, and the extras differ per track.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio76609_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TITLE", title);
                        }
                        // The load intent lets the service reread PLAYLIST_FILENAME through the
                        // manager when it handles the play.
                        Intent loadIntent = Radio76609_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a play PendingIntent, no download is started.
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // starts the service with AUTOPLAY true and the same PendingIntent in its
                        // extras.
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.uri, false, true, playPendingIntent);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            }
            // Plain download without playback: it is queued on the bound service, or otherwise
            // sent as a DOWNLOAD intent with AUTOPLAY false.
            case 12: {
                // Download
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(selectedItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", selectedItem.uri);
                        downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            }
            // Cancelling works only while the cache service is bound; otherwise nothing happens.
            case 13: {
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                return true;
            }
            // Groups 14 and 15 both just start the selected track.
            case 14:
            case 15: {
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop (17) act only when the service holds this playlist and the selected
            // row is its current track.
            case 16: {
                // Pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlayOnLoad(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            }
            case 17: {
                // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlayOnLoad(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            }
            // Restart: if the row is the service's current track, it replays and resets the stored
            // progress to 0; otherwise it only resets the progress when the cache service is
            // bound. The list is redrawn when either happened.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlayOnLoad(false);
                        audioService.replay();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Deletes the cached file through the bound service, or otherwise through a DELETE
            // intent that starts the service.
            case 19: {
                // Delete the cached file
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(selectedItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", selectedItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
    }

    /**
     * Both buttons share one click listener that tells them apart by the which argument; back or
     * outside-touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid item, not a live stream, and
     * a phone radio when the type is ringtone. Only then is SetRingtoneService started with the
     * item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int trackPosition, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // We can read and write the media
            if (playlist != null) {
                AudioItem playlistItem = playlist.isValidIndex(trackPosition) ? playlist.getItem(trackPosition) : null;
                if (playlistItem != null) {
                    if (playlistItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The result returns as a RINGTONE_SET or ERROR local broadcast, which
                        // SetRingtoneReceiver is registered for.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_ITEM", playlistItem);
                        ringtoneIntent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types used here to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
     */
    @Override
    public final void onItemClick(int itemIndex) {
        if (itemIndex < 0) {
            return;
        }
        playTrack(itemIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local current index first so the list shows the selection, then asks the service
     * to play that index. With no service yet nothing is sent, and the auto-play fields are what
     * cover starting after connection.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The track comes from the adapter, so a position the adapter has no item for stops the
        // play here, after the local index has already moved.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(index) : null;
        if (track == null) {
            return;
        }

        // setPlaylist comes before the play intent so the service resolves the index against this
        // list.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlayOnLoad(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", index);
            startService(intent);

            // refreshPlaybackUi sets the title only when trackTitleView is null, so clearing it
            // here makes the next refresh pick up the new track's text.
            trackTitleView = null;

            // Binding with the play intent covers the case where the service object exists but the
            // connection has not completed.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Looks the time view up on first use; when the controls layout has no such view, the text is
     * dropped.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded before the view lookup, so the text survives recreation even when no
     * title view exists.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, saved state
     * is restored before the playlist source is chosen, and auto-play is read from the intent only
     * on a fresh start.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every receiver this activity registers goes through this LocalBroadcastManager, so only
        // in-process broadcasts reach them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio76609_activity_title);

        // set up button and seekbar
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        // If the stub is missing, the buttons below are simply not found and stay null.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout rather than
            // taking a new one.
            musicControls.setInflatedId(View.NO_ID);
            // inflate() returns the inflated root; a null result hides the stub.
            boolean inflated = musicControls.inflate() != null;
            if (!inflated) {
                musicControls.setVisibility(View.GONE);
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

        // The layout must contain the recycler, because the calls below use it without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // setHasFixedSize tells the RecyclerView that item changes do not change its own size, so
        // adapter updates skip a full relayout.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // On a fresh start, the share fallback uses the default station index from StationNames.
        if (shareSourceId == -1) {
            shareSourceId = StationNames.getDefaultIndex(this);
        }

        // The local flag is true when the info dialog was showing at save time or a fetch was
        // still pending; it only decides the playlist load age below.
        boolean showingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_SHOWING_KEY);
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(TRACK_INFO_PDATA_KEY);
            // A saved pendingItem means a fetch was interrupted, so it counts as showing info.
            if (pendingItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        // Intent extras are read only when there is no saved state, so rotation does not trigger
        // auto-play again.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }
        // autoPlayFirst is always false after onCreate; only an AUTO_PLAY_TRACK index can start
        // playback automatically.
        autoPlayFirst = false;

        // Fix up list by using playlist manager to load it
        if (!Radio76609_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check whether the playlist can be expanded
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio76609_track_types, R.array.Radio76609_track_files);
            // Runs when the manager is idle. An expandable list is loaded through the manager with
            // a maximum age of 0 when a track-info dialog was involved, otherwise 86400000 ms (one
            // day); the result arrives via PlaylistManagerReceiver.
            if (playlistExpandable) {
                // Allow the action to be shown
                needRefreshAction = true;
                // Load whole playlist if it is cached
                long maxAgeMillis = ((this.showingTrackInfo || showingTrackInfo) ? 0L : 86400000L);

                // A PLAYLIST_NOT_LOADED reply to this load makes the receiver expand the playlist
                // instead.
                startPlaylistLoad(maxAgeMillis);
            }
            else {
                // Fall back first to local playlist resource
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same name and id as in expandPlaylist, so both ways of building the playlist
                // give the same identity.
                expander.name = "Radio76609/radio_playlist_404187_432666_76609";
                // Builds the list directly from the files, titles, descriptions and types arrays;
                // shuffle comes from saved preferences and repeat starts OFF.
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio76609_track_files, R.array.Radio76609_track_titles, R.array.Radio76609_track_descriptions, R.array.Radio76609_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = this.getClass().getName();
                playlist = resourceExpander.build();
                // The adapter is created here with the new list; the playlist is not handed to the
                // service until it connects.
                refreshRecycler();
            }
        }
        else {
            // The manager is already loading or expanding. The expandable flag is recomputed only
            // on a fresh start, since otherwise the restored value stands, and the playlist stays
            // null until the manager's broadcast delivers it.
            if (savedInstanceState == null) {
                // Check whether the playlist can be expanded
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio76609_track_types, R.array.Radio76609_track_files);
                // Allow the action to be shown
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows the refresh progress, deferred until the menu exists
            // if needed.
            if (Radio76609_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content ad goes into the contentAdLayout container; onDelayedAdLoad reloads it into
        // the same view.
        AdManager.loadContentAd(this, mainLayout);

        // Remember the initial rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay can be null, in which case initialRotation stays -1.
        if (display != null) {
            initialRotation = display.getRotation();
        }

        // -1 makes applyThemeColor read the colour from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Does nothing until the service is connected and holds this playlist. It sets the title (only
     * if the view is not cached), the elapsed time and the button states, and restarts the
     * one-second poll while playing.
     */
    private void refreshPlaybackUi() {
        if (audioService == null) {
            return;
        }
        if (isPlayingThisPlaylist()) {
            // Set the track title and current time position
            if (audioService.hasTrack()) {
                // Title text comes from the service only when the cached title view was cleared,
                // as playTrack and onStop do.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // A position of -1 shows as "0:00".
                int currentPosition = audioService.getCurrentPosition();
                String nowPlaying = currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00";
                setTimeText(nowPlaying);
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing before posting keeps a single polling chain, because
                        // progressUpdater reschedules itself.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }
            // Play and pause buttons follow the service's playing state.
            updateControls(audioService.isPlaying());
        }
    }

    //set controls playing or not
    private void updateControls(boolean isPlaying) {
        // Play is shown and pause hidden unless the service is playing this playlist; the stop
        // button is not touched.
        isPlaying = isPlaying && isPlayingThisPlaylist();
        // Play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        // Pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds the audio service with a START intent, binds the cache service, registers the three
     * local receivers that are missing, and refreshes the UI; the refresh has an effect only if
     * the service is already connected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // set up the audio service
        if (!serviceBound && !serviceBinding) {
            // Setting serviceBinding before the asynchronous bind keeps a second onStart or
            // playTrack from binding again until the connection arrives.
            serviceBinding = true;
            // The intent given to bindService reaches the service's onBind, so its action and
            // PLAYER_TYPE extra are visible there.
            Intent intent = new Intent("com.dorvavia.Disco.Radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the audio cache service, which the cache connection then syncs.
        if (!cacheServiceBound) {
            // No binding flag is set before this call, so only cacheServiceBound, set on
            // connection, guards against binding twice.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The audio receiver listens for state, now-playing text, position, track and error
        // broadcasts; all of them are ignored unless the service is playing this playlist.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.dorvavia.Disco.Radio.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        // Ringtone results are delivered as local broadcasts from SetRingtoneService.
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        // The manager reports load, not-loaded, save, expand and error outcomes with these
        // actions; PlaylistManagerReceiver tells them apart.
        if (playlistManagerReceiver == null) {
            IntentFilter managerFilter = new IntentFilter("com.dorvavia.Disco.Radio.Radio76609.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.dorvavia.Disco.Radio.Radio76609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.dorvavia.Disco.Radio.Radio76609.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.dorvavia.Disco.Radio.Radio76609.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.dorvavia.Disco.Radio.Radio76609.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves the visible list position and playback state on every pause, so refreshRecycler can
     * scroll back later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        // Cleared here and set again only if the system asks to retain a configuration instance.
        retainedInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already writing it,
     * cancels the cache sync, unbinds both services, unregisters the receivers, stops the poll and
     * blink, and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The save is skipped while the manager is saving or expanding, so two writes to the same
        // file do not run at once.
        if (playlistExpandable && !Radio76609_PlaylistManager.isSavingOrExpanding(this)) {
            // Update file on disk
            savePlaylist();
        }

        // cancel(true) interrupts a running sync; onPostExecute also checks isCancelled and will
        // not redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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

        // The progress poll and the blink stop here; onStart and onServiceConnected start them
        // again.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (blinker != null) {
            blinker.stop();
        }

        // Clearing the cached title view makes refreshPlaybackUi reload the title after the next
        // connect; the seek bar is looked up again when a Stopped state arrives.
        trackTitleView = null;
        seekBar = null;

        // The refresh action view is collapsed so the menu is not left showing progress while
        // stopped.
        hideRefreshProgress();
    }

    /**
     * Only an expandable playlist reacts: the manager's stored status decides whether to expand
     * again (EXPANDED) or to reload the saved file with a one-day maximum age (SAVED). Other
     * statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            // Resume ads
            AdManager.refresh();
            PlaylistStatus status = Radio76609_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // 86400000 ms is the same one-day age that onCreate uses.
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * -1 means no toolbar colour; a real colour is kept and painted behind the music controls, and
     * the icon colour is always passed to applyThemeColor.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int iconColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            // Set the play controls color
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(iconColor);
    }

    // Handle toolbar color changes
    private void applyThemeColor(int newColor) {
        // With -1, the toolbar theme's text colour becomes themeColor if the theme attribute
        // resolves; if it does not, the previous themeColor stays.
        if (newColor == -1) {
            // Get the current settings theme (set from the manifest file)
            int settingsThemeId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (settingsThemeId != 0) {
                // Determine its primary color
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, settingsThemeId));
            }
        }
        else {
            themeColor = newColor;
        }
        // The accent falls back to themeColor and is replaced by the theme's accent only when the
        // theme attribute resolves.
        accentColor = themeColor; // default
        // Get the current settings theme (set from the manifest file)
        int settingsThemeId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (settingsThemeId != 0) {
            // Determine its accent color
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, settingsThemeId), themeColor);
        }
        // Refresh widgets in control
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps each icon's shape (its alpha) and fills it with themeColor, so play,
            // pause and stop share the text colour.
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Central guard: UI refreshes, button states and every audio broadcast depend on the service
     * holding the same playlist as this activity.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // Before API 23 the write-settings permission is granted at install, so the check is
        // skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on
        // Wi-Fi-only tablets, returns false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Needs the bound cache service to map a cache file name to a path; without the service, or
     * with an empty name, the file counts as absent.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Called from background callbacks. It clears the task and pending item immediately, then
     * posts the dialog work to the main-thread handler, which removes the progress dialog, fills
     * the info fields and shows the result dialog.
     */
    private void prepareTrackInfo(final AudioItem item, final StreamInfo info) {
        // Clearing these first means a progress-dialog cancel that arrives afterwards finds no
        // task and does nothing.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Update track info fields
                    if (info != null && info != StreamInfo.empty()) {
                        // Lines are joined with the platform line separator, so on Android a title
                        // becomes "item title\n\nsong title" when the stream reports a song.
                        String separator = System.getProperty("line.separator");
                        // An empty song title from the stream leaves just the item title.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
                        // A non-zero status means online. The block follows with current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast += separator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        trackInfoShoutcast += separator + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        trackInfoShoutcast += separator + getString(R.string.metadata_max_listeners, info.maxListeners);
                        trackInfoShoutcast += separator + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams carry no artist, album or year, so those sections are blanked and
                    // onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Show the dialog
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Inflates the options menu, forces share to always show as an icon action (or removes it),
     * and keeps refresh only when needRefreshAction is set. A progress request that came too early
     * is honoured here, once refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Work out if we should allow the Refresh action to be shown
        if (needRefreshAction) {
            // refreshItem is captured before any deferred progress is shown, because
            // showRefreshProgress needs it to expand the action view.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            // With refresh removed, refreshItem is nulled so later progress calls only set the
            // deferred flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The menu goes to the base class's three-argument onCreateOptionsMenu with false as the
        // last argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Loads the content ad into the same container that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Items handled here set handled; anything still unhandled is offered to super, which includes
     * the two shuffle items, since they do not set the flag.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Expand the playlist again
                savePosition();
                // savePosition runs first so refreshRecycler can restore the scroll once the
                // expanded list arrives.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Both shuffle items persist the mode without a toast because no message is passed.
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Repeat changes count as handled only when a playlist exists.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // Sends the service's stop action directly; no check is made that it holds this
            // playlist.
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.share: {
                // Share text priority: the service's now-playing text (unless it is the no_track
                // placeholder) plus the current item's shareable URI; then the local current item;
                // and finally the station name when everything else is empty.
                String listeningTo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not treated as a real title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += currentItem.uri;
                    }
                }
                else if (playlist != null) {
                    // -1 means the local playlist has no current item, so the text stays empty and
                    // falls through to the station name.
                    if (playlist.getCurrentIndex() != -1) {
                        listeningTo = getListeningToText(playlist.getCurrentItem());
                    }
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, StationNames.getName(this, shareSourceId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                handled = true;
                break;
            }
        }

        if (!handled && super.onOptionsItemSelected(item)) {
            handled = true;
        }

        return handled;
    }

    /**
     * Sets the shuffle mode on both the local and the service playlist, then persists its enum
     * name so getPlaylistMode returns it later. commit() writes synchronously, before the toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        // The service's playlist can be a different object from the local one, so both are
        // updated.
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = mode;
            }
        }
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
     * Repeat is set on the service through its setter and on the local list directly, then its
     * enum name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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

    /**
     * Ignores null or empty messages; otherwise it reuses the single Toast so a new message
     * replaces the one on screen.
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

    /**
     * Managed dialogs are created once per id and reused until removeDialog. The info view is
     * inflated here and kept in trackInfoView for onPrepareDialog, and both OK and cancel clear
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id){
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Specify the content view
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent because the AlertDialog supplies the container.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // Create the dialog, with the view, and a ok button
                dialog = (new AlertDialog.Builder(this))
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            // The indeterminate progress dialog stays up until removeDialog is called by
            // prepareTrackInfo, the track-info callback or its own cancel.
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public final void onCancel(DialogInterface dialogInterface) {
                                            // Cancelling acts only while a task runs; it stops the
                                            // task and removes the dialog, so the next showDialog
                                            // builds a fresh one.
                                            if (trackInfoTask != null) {
                                                trackInfoTask.cancel(true);
                                                trackInfoTask = null;
                                                pendingItem = null;
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            }
                                        }
                                    }
                );
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills each section from the trackInfo
     * fields; for the progress dialog it starts the background fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // After OK or cancel, a re-shown managed dialog keeps its earlier views instead of
                // being refilled.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                // Update the title line
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title falls back to the track_has_no_title string.
                    titleView.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Update the artist line
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section (heading, separator line and text) is shown only for a non-empty
                // value and hidden with GONE otherwise, so blank fields take no space. The album,
                // year, stream and description sections follow the same pattern.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(this.trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // Update the album line
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(this.trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                // Update the year line
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(this.trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                // Update the shoutcast lines
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // The stream section holds the multi-line statistics text that prepareTrackInfo
                // builds; it is empty for files and assets.
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(this.trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                // Update the description lines
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

                // Only the description restores a scroll position, because it can be longer than
                // the dialog.
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(this.trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll applies after the ScrollView has laid out the
                            // new text; scrolling earlier would be clamped to the old content
                            // height.
                            scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                }
                else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Copied into a final local so the callbacks below capture this item even if
                // pendingItem changes.
                final AudioItem item = pendingItem;
                // No pending item, for example when a fetch has already finished before
                // recreation: the progress dialog is removed by a posted runnable, which runs
                // after this prepare call returns.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    return;
                }

                // Live streams fetch server statistics. Files and assets read tag metadata
                // instead.
                if (item.type.isLiveStream()) {
                    // A URL equal to lastBadHtml already failed, so the dialog is shown at once
                    // with empty statistics instead of trying again.
                    boolean urlIsNew = isNewBadHtml(item.uri);

                    if (urlIsNew) {
                        // Get new data
                        pendingItem = item;
                        // onResult goes through prepareTrackInfo, which posts to the main thread.
                        StreamInfoTask.ResultListener infoListener = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(StreamInfo info) {
                                prepareTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // Remember streams without usable metadata: only error codes -3
                                // and -1 keep the url as lastBadHtml.
                                if (errorCode == StreamInfoTask.ERROR_NO_SERVER || errorCode == StreamInfoTask.ERROR_NOT_STATS_PAGE) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        // The task is stored so cancelling the progress dialog or onDestroy can
                        // stop it.
                        StreamInfoTask infoTask = new StreamInfoTask(infoListener);
                        trackInfoTask = infoTask;
                        infoTask.execute(new String[] {item.uri});
                    }
                    else {
                        // Use existing data
                        prepareTrackInfo(item, StreamInfo.empty());
                    }
                }
                else {
                    // Both file tasks report through this callback, which sets the fields and
                    // shows the info dialog.
                    pendingItem = item;
                    TrackInfoCallback progressListener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            // Handle results from background task
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            trackInfoTask = null;
                            // Title and description come from the playlist item; artist, album and
                            // year come from the file's metadata.
                            trackInfoTitle = item.title;
                            // A null result blanks artist, album and year, so no value of an
                            // earlier track stays.
                            if (trackInfo != null) {
                                trackInfoArtist = trackInfo.artist;
                                trackInfoAlbum = trackInfo.album;
                                trackInfoYear = trackInfo.year;
                            } else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            // Files have no stream statistics, so that section is hidden.
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            pendingItem = null;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    // Asset paths are relative to the playlist folder: with folder "audio" and URI
                    // "a.mp3" the file opened is "audio/a.mp3"; an empty or null folder leaves the
                    // URI unchanged.
                    if (item.isAsset()) {
                        MetadataLoader task = new MetadataLoader(progressListener);
                        trackInfoTask = task;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor, which lands in the catch below.
                            task.execute(new AssetFileDescriptor[]{
                                    getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the dialog still appears with the
                            // item's title and description, through prepareTrackInfo.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                // Show the dialog
                                                prepareTrackInfo(item, StreamInfo.empty());
                                            }
                                        }
                                );
                            }
                        }
                    }
                    else {
                        // Any item that is not an asset has its URI handed to FileInfoTask.
                        FileInfoTask task = new FileInfoTask(progressListener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
                break;
            }
        }
    }

    /**
     * True for any non-null URL that differs from the last failed one; a null URL returns false,
     * so such a stream skips fetching and shows empty statistics.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Cancels any info fetch and drops the pending item and the service reference before the
     * activity is torn down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the dialog and UI state that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is written only when a fetch is running; onCreate treats its presence as
        // "info was being shown".
        if (pendingItem != null) {
            outState.putParcelable(TRACK_INFO_PDATA_KEY, pendingItem);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(TRACK_INFO_SHOWING_KEY, showingTrackInfo);
        // The live scroll position is read only while the dialog is showing; otherwise no scroll
        // key is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Marks that the system is retaining a configuration instance, which happens on configuration
     * changes; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Prev and next either go to the service, when it plays this playlist, or move the local index
     * and redraw the list. Play, pause and stop go to the service. Shuffle toggles, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, each with a toast.
     */
    @Override
    public void onClick(View v) {
        // A null view is ignored.
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.prev: {
                // Only when the service holds this playlist does previous change what is playing;
                // otherwise only the highlighted row moves.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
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
                break;
            }
            case R.id.play: {
                if (audioService != null) {
                    // The service gets this activity's playlist before the play intent, and the
                    // index sent is the local current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case R.id.next: {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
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
                break;
            }
            case R.id.indicator_shuffle: {
                // Toggles between the two shuffle modes, taking the current mode from saved
                // preferences first.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {
                // A missing playlist or repeat mode counts as OFF, so the first tap sets
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Builds a playlist shell with the same name, id and modes as onCreate, stores it as the
     * manager's current playlist, and starts the EXPAND action with the four resource array ids
     * and the file name. The result arrives as PLAYLIST_EXPANDED, and progress is shown meanwhile.
     */
    private void expandPlaylist() {
        // Invoke the playlist manager
        Intent managerIntent = new Intent("com.dorvavia.Disco.Radio.Radio76609.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio76609_PlaylistManager.class);
        // The manager receives this playlist through setCurrentPlaylist rather than through the
        // intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio76609/radio_playlist_404187_432666_76609";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Playlist p = expander.build();
        Radio76609_PlaylistManager.setCurrentPlaylist(p);
        // Parametise the intent
        managerIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio76609_track_files);
        // The manager receives only resource ids, so it resolves the arrays itself.
        managerIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio76609_track_titles);
        managerIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio76609_track_descriptions);
        managerIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio76609_track_types);
        managerIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // SAVE_AFTER_EXPANDING asks the manager to write the file itself, which is why the
        // receiver does not save after PLAYLIST_EXPANDED.
        managerIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // Launch the service
        startService(managerIntent);
        // If the menu is not built yet, the progress is deferred through startProgressWhenReady.
        showRefreshProgress();
    }

    /**
     * Attaches or updates the adapter with the current playlist, restores the saved scroll index,
     * starts a cache sync when the cache service is bound, and then consumes any pending
     * auto-play.
     */
    private void refreshRecycler() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as item, context-menu and click
        // target; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio76609));
        }
        else {
            AudioListAdapter playlistAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Reads the index that savePosition stored in getPreferences, defaulting to the top (0).
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Each refresh starts a new sync task so cache badges match the new list.
        if (audioCacheService != null) {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist, so nothing that is playing is interrupted; the request is consumed
                // either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            }
            else if (autoPlayFirst) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Shuffle mode priority: saved preference, then the local playlist, then the service, then
     * SEQUENTIAL. Enum.valueOf throws IllegalArgumentException for a stored name that matches no
     * constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (modeName != null) {
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        // A local playlist with a null shuffleMode returns null from here.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else  if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) together with the
     * playlist's playback state name and current index, in this activity's private preferences.
     */
    private void savePosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully
            // visible, for example with an empty list.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt(LIST_INDEX_KEY, listIndex);
                    if (playlist != null) {
                        ed.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        ed.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * The SAVE intent carries only the file name; the playlist itself goes to the manager through
     * the static setCurrentPlaylist, which is called before the service starts.
     */
    private void savePlaylist() {
        Intent managerIntent = new Intent("com.dorvavia.Disco.Radio.Radio76609.PlaylistManager.action.SAVE", null, this, Radio76609_PlaylistManager.class);
        managerIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio76609_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    /**
     * Asks the manager to load the saved file if it is no older than maxAgeMillis. The reply is
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand instead.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent managerIntent = new Intent("com.dorvavia.Disco.Radio.Radio76609.PlaylistManager.action.LOAD", null, this, Radio76609_PlaylistManager.class);
        managerIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        managerIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(managerIntent);
    }

    // Hands a freshly loaded playlist to the audio service, keeping its current track and state
    private void inlineSetCurrent(Playlist newPlaylist) {
        // The callers have already assigned newPlaylist to playlist, so isEqualTo compares the
        // service's list with the new one. An equal list only gets the playback state copied; a
        // different list with another identity returns early and leaves the service untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept only while it still points at the item
                    // the service is actually playing.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // If not, the playing item is searched for in the new list, first by
                            // item and then by URI; -1 from both means no current index is set.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An invalid or -1 index leaves the new list's own current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so row indicators stay right
                // after the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service had no playlist, when the lists were equal, or after
            // remapping; the early return for an unrelated list skips it.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // The deferred flag is cleared even when there is no menu, so a finished expansion does
        // not show progress later.
        startProgressWhenReady = false;
    }

    //------------------------------------------------------------------------------------------
    // Receive broadcasted messages from ringtone service
    //------------------------------------------------------------------------------------------
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dorvavia.Disco.Radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    //------------------------------------------------------------------------------------------
    // Receive broadcasted messages from playlist manager
    //------------------------------------------------------------------------------------------
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * PLAYLIST_LOADED and PLAYLIST_EXPANDED both replace the local playlist with the manager's
         * copy. Repeat comes from the old list, shuffle from getPlaylistMode. The current
         * track is carried over from the service before the list is redrawn. Only LOADED saves the
         * list again, because expandPlaylist already asks the manager to save after expanding.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Dispatches on the manager's outcome: loaded, not loaded, expanded or error;
            // PLAYLIST_SAVED needs nothing.
            String action = intent.getAction();
            if ("com.dorvavia.Disco.Radio.Radio76609.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Measured against the old playlist before it is replaced: true when the service
                // has no playlist or holds the same one, and then the service is switched to the
                // new list.
                boolean isCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Repeat comes from the outgoing playlist (OFF when there is none), and shuffle
                // from getPlaylistMode.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager hands over its result through a static slot; null means there is
                // nothing to install.
                Playlist p = Radio76609_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    inlineSetCurrent(playlist);
                    refreshRecycler();
                    // The loaded list is saved again, since loading does not write the file.
                    savePlaylist();

                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // Restarts the blink when the service is paused on this list after the swap.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.dorvavia.Disco.Radio.Radio76609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Expand the playlist
                expandPlaylist();

            }
            else if ("com.dorvavia.Disco.Radio.Radio76609.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same replacement as for LOADED, but without saving and without a UI refresh.
                boolean isCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist p = Radio76609_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    inlineSetCurrent(playlist);
                    refreshRecycler();

                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Progress is hidden even when the manager provided no playlist.
                hideRefreshProgress();
            }
            else if (!"com.dorvavia.Disco.Radio.Radio76609.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dorvavia.Disco.Radio.Radio76609.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The error broadcast names a PlaylistStatus; without that extra it is ignored,
                // and only ERROR_EXPANDING hides the refresh progress.
                String statusName = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS");
                if (statusName == null) {
                    return;
                }
                // PlaylistStatus.valueOf throws IllegalArgumentException for a name that matches
                // no constant.
                switch (PlaylistStatus.valueOf(statusName)) {
                    case ERROR_LOADING: {
                        break;
                    }
                    case ERROR_SAVING: {
                        break;
                    }
                    case ERROR_EXPANDING: {
                        hideRefreshProgress();
                        break;
                    }
                    default: {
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

    //------------------------------------------------------------------------------------------
    // Receive broadcasted messages from audio service
    //------------------------------------------------------------------------------------------
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored, so another screen's playback never
            // changes these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED".equals(action)) {
                // Change the ui
                String stateName = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.STATE");
                intent.getIntExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name string and is parsed with valueOf.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button early, resets the elapsed time to "0:00"
                    // with the time kept visible, and shows the service's now-playing text.
                    case Preparing: {
                        // Initialise progress and elapsed text
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    // Playing goes through refreshPlaybackUi, which also restarts the one-second
                    // poll.
                    case Playing: {
                        refreshPlaybackUi();
                        updateControls(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused swaps the buttons and starts the blinking of the elapsed time.
                    case Paused:
                        updateControls(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Stopped resets the time and seek bar, stops blinking and clears the title
                    // unless it is the no_track placeholder.
                    case Stopped:
                        // This is the only place the seek bar is looked up.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControls(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Refresh adapter views
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws the rows so their playing, paused and stopped
                // indicators follow.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED".equals(action)) {
                // Update progress and elapsed text
                if (seekBar != null) {
                    // The position comes from the broadcast extra (0 when absent) rather than from
                    // polling the service.
                    int currentPosition = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setTimeText(TimeFormatter.format(currentPosition));
                }
                else {
                    int currentPosition = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(currentPosition));
                }
            }
            else if ("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Set the now playing text
                    String newTitle = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no_track placeholder. While stopped, any other text
                    // is replaced by "" unless the title already shows that placeholder.
                    if (newTitle == null || newTitle.length() == 0) {
                        newTitle = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newTitle = "";
                    }
                    setTrackTitle(newTitle);
            }
            else if (!"com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dorvavia.Disco.Radio.broadcast.ERROR".equals(action)) {
                // Service errors are shown in the title line; a missing message leaves the title
                // as it is.
                String errorMessage = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    //------------------------------------------------------------------------------------------
    // Handle cache service messages
    //------------------------------------------------------------------------------------------
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by the creator before execute(); doInBackground and onPostExecute read the
         * activity's fields through it.
         */
        Radio76609 activity;

        /**
         * Reconciles cache entries with the files on disk and with what the service is playing. A
         * pinned entry stays pinned only with its file present. An unpinned DOWNLOADED entry gets
         * pinned under that same condition and is otherwise reset to NONE. Returns whether any
         * entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            // The playlist and service are read once into locals, but audioCacheService is read
            // from the activity on every use.
            Playlist activityPlaylist = activity.playlist;
            AudioService activityAudioService = activity.audioService;
            boolean changed = false;
            if (activityPlaylist != null && activity.audioCacheService != null) {

                // The download permission is checked once per run and decides whether QUEUED
                // entries are queued again.
                boolean isOnline = NetworkState.isDownloadAllowed();
                if (activityAudioService != null) {
                    boolean playingThisPlaylist = activityPlaylist.isSamePlaylist(activityAudioService.getPlaylist());
                    // When the service plays another playlist, an empty placeholder item stands in
                    // for the current item, so isSameAs is compared against it.
                    AudioItem currentItem = playingThisPlaylist ? activityAudioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activityPlaylist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem playlistItem = activityPlaylist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;

                            boolean isCurrent = playlistItem.isSameAs(currentItem);

                            // Only URIs the cache already knows are reconciled; the current-item
                            // status below is set even for URIs the cache does not contain.
                            if (activity.audioCacheService.contains(uri)) {
                                // Check to see if it is still downloaded
                                CacheItem info = activity.audioCacheService.getItem(uri);
                                // A flagged entry loses its flag when its file is gone; an
                                // unflagged DOWNLOADED entry is flagged if the file exists and
                                // reset to NONE otherwise.
                                if (info.cached) {
                                    if (!activity.cachedFileExists(info.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cachedFileExists(info.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state comes from the info object read before the updates
                                // above.
                                CacheItem.CacheState state = info.state;
                                // Queued entries are sent to the download queue again when
                                // downloads are allowed, but only for downloadable tracks that are
                                // not live streams.
                                if (isOnline && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(playlistItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    // An entry still marked playing or streaming that the service
                                    // is not currently playing is set to STOPPED.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item gets STREAMING or PLAYING while playing, or PAUSED
                            // while paused, and each of these counts as a change, so the list
                            // redraws.
                            if (playingThisPlaylist && isCurrent) {
                                if (activityAudioService.isPlaying()) {
                                    if (activityAudioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activityAudioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }

                        }
                    }
                }
                else {
                    // Make sure downloaded files still exist
                    int itemCount = activityPlaylist.size();
                    // Without the audio service, only the file-existence checks run; the loop
                    // stops early when the task is cancelled.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activityPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                // Check to see if it is still downloaded
                                CacheItem info = activity.audioCacheService.getItem(uri);
                                // A flagged entry whose file still exists is skipped and does not
                                // count as a change.
                                if (info.cached) {
                                    if (activity.cachedFileExists(info.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                }
                                else {
                                    // Unflagged entries are touched only when DOWNLOADED, so only
                                    // entries that were updated count as changes.
                                    if (info.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.cachedFileExists(info.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only for a run that was not cancelled, changed something, and
            // still has a recycler view.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

}
