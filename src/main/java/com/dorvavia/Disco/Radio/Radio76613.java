/*
 * Runs a radio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView, and
 * turns play, pause, stop, skip and per-track context-menu choices into start intents for
 * AudioService. onStart binds AudioService and AudioCacheService and registers three local
 * broadcast receivers, and onStop unbinds and unregisters them again. When the track list is
 * expandable, the playlist arrives later through PlaylistManagerReceiver, which swaps it in, syncs
 * it into the service and rebuilds the list; otherwise onCreate builds it straight from resources.
 * AudioServiceReceiver and a one-second progress loop keep the title, time label, seek bar and
 * play/pause buttons in step with the service, while CacheSyncTask matches each track's cache
 * state against files on disk in the background. Track details use managed dialog 2, and dialog 3
 * is the progress dialog shown while the details load; their texts are kept in fields that are
 * saved with the instance state.
 */
package com.dorvavia.Disco.Radio;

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
import android.content.res.Resources;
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

public class Radio76613 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so all instances of this activity share one checker; isParentReachable asks it about
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means no station has been chosen yet; onCreate replaces it with
     * StationNames.getDefaultIndex, and both share paths use it to name the station in their
     * fallback text.
     */
    int accentIndex = -1;
    /**
     * Holds the request kind while the storage permission, the rationale dialog or the
     * write-settings screen is pending: 1 ringtone, 2 notification, 3 alarm. It doubles as the
     * runtime permission request code. -1 means nothing is pending, and every path that finishes
     * or abandons the request resets it to -1.
     */
    private int pendingPermissionType = -1;
    /**
     * The playlist position that the pending ringtone, notification or alarm request applies to.
     * It is read back in onRequestPermissionsResult and onActivityResult after the asynchronous
     * permission steps, and -1 means none.
     */
    private int pendingTrackIndex = -1;
    /**
     * The last text passed to setTrackTitle, kept even when no title view exists. It is saved
     * under "StatusText" and restored in onCreate, and the Stopped handling compares it with the
     * no-track string.
     */
    private String statusText;
    private int toolbarSwatchColor;
    private Radio76613.PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Created on the first showToast, then reused with its text replaced each time.
     */
    private Toast toast = null;
    private Radio76613.CacheSyncTask cacheSyncTask;
    // Placeholder color until the toolbar theme has been resolved.
    private int themeColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects.
     */
    private boolean audioServiceBound = false;
    /**
     * Set as soon as bindService is called for the audio service. onStart checks it together with
     * audioServiceBound so that a second bind is not issued while the first is still pending.
     */
    private boolean audioServiceBinding = false;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Guards the cache service bind in onStart and the unbind in onStop.
     */
    private boolean cacheServiceBound;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * The ringtone, notification and alarm flags start false in the constructor, so
     * onCreateItemContextMenu leaves those entries out and onContextItemSelected ignores their
     * groups. The two share flags start true.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The state the blink runnable applies on its next tick, flipped after each tick.
     */
    private boolean timeVisible;
    private BlinkTimer blinkHelper;
    /**
     * Created in the constructor, so it is tied to the Looper of the thread that builds the
     * activity. Dialog work from lookup callbacks is posted through it.
     */
    private final Handler handler;
    /**
     * Set in the constructor; it reposts itself every second only while the service reports
     * playing.
     */
    private Runnable progressUpdater;
    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation;
    /**
     * Cleared in onCreate. When set, it asks onServiceConnected or setupPlaylistView to start
     * track 0, and both clear it after one use.
     */
    private boolean playFirstOnConnect;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configurationRetained;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start.
     * -1 means no autoplay, and it is reset to -1 once consumed so that a reconnect does not
     * replay it.
     */
    private int autoPlayTrack;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action of the options menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the refresh spinner should run. It stays true when the refresh menu item does not
     * exist yet, so onCreateOptionsMenu can start the spinner later, and it is saved as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item; it is set only when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the details dialog (id 2) is meant to be on screen. The dialog's OK and cancel
     * handlers clear it, and it is saved so the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession pendingLoader;
    /**
     * Vertical scroll of the details dialog. onSaveInstanceState saves it and onPrepareDialog
     * reapplies it; it is reset to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * These trackInfo strings are the texts that onPrepareDialog puts into dialog 2. They are
     * filled by applyStreamInfo or by the lookup callbacks, and they are saved and restored across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track info UI
     */
    private View trackInfoView;
    /**
     * The item whose details are being fetched. onSaveInstanceState saves it as a parcelable, so a
     * recreated activity knows a lookup was in progress, and the field is cleared when a result
     * arrives or the lookup is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running stream or metadata lookup. It is cancelled when progress dialog 3 is cancelled
     * and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The last stream URL whose lookup failed with ERROR_NO_SERVER or ERROR_NOT_STATS_PAGE;
     * isNewUrl returns false for it, so a repeat request skips the network lookup. It is saved
     * under "LastBad7Html".
     */
    volatile String lastBadUrl;
    /**
     * Whether the playlist has entries that must be expanded by the playlist manager.
     */
    private boolean playlistExpandable;

    /**
     * Sets the default flags and builds the callbacks that need this instance: the progress loop,
     * the two service connections and the blink timer.
     */
    public Radio76613() {
        this.ringtoneMenuEnabled = false;
        this.notificationMenuEnabled = false;
        this.alarmMenuEnabled = false;
        this.shareMenuEnabled = true;
        this.shareActionEnabled = true;
        this.timeVisible = false;
        this.handler = new Handler();
        this.progressUpdater = new Runnable() {
            // Updates the time label, and the seek bar when one exists, from the service position.
            // A position of -1 shows "0:00". The loop reposts itself after 1000 ms only while
            // isPlaying is true, so pausing or stopping ends it until updateNowPlayingUi posts it
            // again.
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int pos = audioService.getCurrentPosition();
                        if (pos != -1) {
                            seekBar.setProgress(pos);
                            setCurrentTimeText(TimeFormatter.format(pos));

                        } else {
                            seekBar.setProgress(pos);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            // Posted on the seek bar when it exists, and otherwise on the time
                            // label, so the next tick runs on the UI thread.
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    } else {
                        int pos = audioService.getCurrentPosition();
                        if (pos != -1) {
                            setCurrentTimeText(TimeFormatter.format(pos));
                        } else {
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            currentTimeView.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
        this.audioServiceConnection = new ServiceConnection() {
            // On connect, stores the service, refreshes the now-playing views and restarts the
            // blink for a paused track of this playlist. It then hands the playlist to the service
            // and consumes any pending autoplay request.
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                ServiceBinder binder = (ServiceBinder) service;
                audioService = (AudioService) binder.serviceRef.get();
                audioServiceBound = true;
                updateNowPlayingUi();
                // A paused track of this playlist starts the current-time label blinking.
                if (audioService != null && isPlayingThisPlaylist()) {
                    AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                    if (playbackState == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
                // If the service has no playlist or an empty one, it receives ours. If it already
                // holds the same playlist, this activity adopts the service's instance so both
                // share one current index and state, and the adapter is pointed at it. A different
                // playlist in the service is left alone.
                if (playlist != null && audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if (svcPlaylist == null || svcPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlayOnLoad(false);
                    } else if (playlist.isSamePlaylist(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlayOnLoad(false);
                        AudioListAdapter adapter =
                                (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                    // A track index from the launching intent takes priority over
                    // playFirstOnConnect. Both requests are cleared after use, so a later
                    // reconnect does not start playback again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        playFirstOnConnect = false;
                    } else if (playFirstOnConnect) {
                        playTrack(0);
                        playFirstOnConnect = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                audioServiceBound = false;
            }
        };
        this.cacheServiceConnection = new ServiceConnection() {
            // On connect, sets the cache's current and prefetch files and starts a new
            // CacheSyncTask. A new task object is needed each time because an AsyncTask instance
            // can be executed only once.
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                ServiceBinder binder = (ServiceBinder) service;
                audioCacheService = (AudioCacheService) binder.serviceRef.get();
                cacheServiceBound = true;
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.prefetch("Radio76613_cache.dat");
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Radio76613.this;
                cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                cacheServiceBound = false;
                pendingLoader = null;
            }
        };
        // Each tick shows or hides the time label according to timeVisible and then flips the
        // flag. Starting from false, the first tick hides the label and the second shows it, which
        // makes a paused time blink.
        this.blinkHelper = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (timeVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    timeVisible = !timeVisible;
                }
            }
        });
        // Stays -1 until onCreate reads the display rotation.
        this.displayRotation = -1;
        // -1 means no track from the launching intent is waiting to autoplay.
        this.autoPlayTrack = -1;
    }

    /**
     * Lowercases "Radio" and appends "_event", which gives "radio_event".
     */
    private static String getAnalyticsEventName() {
        return String.format("%s_event", "Radio".toLowerCase());
    }

    /**
     * Builds share text for one item and wraps it in the listening_to string. A null item, or an
     * item with neither title nor uri, gives listening_to with an empty argument.
     */
    private String describeItem(AudioItem item) {
        String info = "";
        if (item != null) {
            String title = item.title;
            String album;
            String artist;
            String year;
            boolean isAlbumPresent;
            boolean isArtistPresent;
            boolean isYearPresent;
            // With a title, appends the present parts of album, artist and year in that order, in
            // parentheses and separated by ", ". Empty or null parts are skipped. For example,
            // title "Song", no album, artist "A" and year "1999" give "Song (A, 1999)".
            if (title != null && title.length() > 0) {
                title = item.title;
                album = item.album;
                artist = item.artist;
                year = item.year;
                isAlbumPresent = album != null && album.length() > 0;
                isArtistPresent = artist != null && artist.length() > 0;
                isYearPresent = year != null && year.length() > 0;
                // The parentheses are added only when at least one of album, artist or year is
                // non-empty.
                if (isAlbumPresent || isArtistPresent || isYearPresent) {
                    title += " (";
                    if (isAlbumPresent) {
                        title += album;
                        if (isArtistPresent) {
                            title += ", "
                                    + artist;
                        }
                        if (isYearPresent) {
                            title += ", "
                                    + year;
                        }
                    } else if (isArtistPresent) {
                        title += artist;
                        if (isYearPresent) {
                            title += ", "
                                    + year;
                        }
                    } else if (isYearPresent) {
                        title += year;
                    }
                    title += ")";
                }
                // A shareable uri is appended after a space, so a listener can open the stream or
                // file from the shared text.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                info = title;
            } else {
                album = item.uri;
                if (album != null && album.length() > 0) {
                    info = item.uri;
                }
            }
        }

        String playbackStateText;
        // The listening_to resource is applied even when info is empty.
        playbackStateText = getString(R.string.listening_to, info);

        return playbackStateText;
    }

    /**
     * The storage permission gate for setting a track as a ringtone, notification or alarm sound.
     * The request code 1, 2 or 3 also selects the RingtoneManager type. The pending fields are set
     * first because a missing permission sends the flow through a dialog and the asynchronous
     * permission callback before the service can be started.
     */
    private void setSoundWithPermission(int rqstCode, int position) {
        this.pendingPermissionType = rqstCode;
        this.pendingTrackIndex = position;
        int resCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without WRITE_EXTERNAL_STORAGE, the method either shows a rationale dialog when the
        // system asks for one or requests the permission directly. In both cases it returns, and
        // the work continues in onRequestPermissionsResult.
        if (resCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        int buttonId = which;
                        switch (buttonId) {
                            // Cancel, or any button other than OK, abandons the request so stale
                            // pending values cannot be acted on later.
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is taken from pendingPermissionType, so
                                // onRequestPermissionsResult can tell ringtone, notification and
                                // alarm apart.
                                ActivityCompat.requestPermissions(Radio76613.this,
                                        new String[]{
                                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            }
                            default: {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Dismissing the rationale dialog with back or an outside tap also
                        // abandons the request.
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
                return;
            }


            // No rationale is needed, so the permission is requested at once, with the request
            // kind as the request code.
            int callbackId = rqstCode;
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    callbackId);
            return;
        }
        // The permission is already granted, so the service starts now. Codes 1, 2 and 3 map to
        // TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any other code does nothing.
        switch (rqstCode) {
            case 1: {
                startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                startSetRingtoneService(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }
        // Clears the pending request because it has now been handled.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to LOAD the saved playlist file, passing the largest
     * allowed age in milliseconds. onCreate passes 0 or 86400000 (24 hours) and onRestart passes
     * 86400000. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * PlaylistManagerReceiver expands the playlist in the second case.
     */
    private void loadPlaylistIfStale(long ageLimit) {
        Intent startIntent = new Intent("com.dorvavia.Disco.Radio.Radio76613.PlaylistManager" +
                ".action.LOAD", null, this,
                Radio76613_PlaylistManager.class);
        startIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76613_playlist.json");
        startIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit);
        startService(startIntent);
    }

    /**
     * Shows the stream information of the specified track in the track info dialog.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Clears the lookup state first, so onSaveInstanceState no longer saves the item as
        // pending.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            // The dialog calls are posted through handler so they run on the handler's thread,
            // whichever thread delivered the result.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes progress dialog 3 before details dialog 2 is shown, then fills the
                    // detail texts and resets the scroll, so onPrepareDialog shows the new stream
                    // from its top.
                    removeDialog(3);
                    applyStreamInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Fills the detail texts for a live stream. Artist, album and year are always cleared, and the
     * description comes from the item.
     */
    private void applyStreamInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        // Null, or a value that is the same object as StreamInfo.empty(), counts as no statistics;
        // the comparison is by identity. In that case only the item title is shown and the
        // statistics text stays empty.
        if (info != null && info != StreamInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            String dsc = info.getSongTitle();
            // A song title is placed under the station title after a blank line; for example,
            // "Radio X" and "Tune" give "Radio X", a blank line, then "Tune".
            if (dsc.length() > 0) {
                trackInfoTitle = item.title
                        + newLine
                        + newLine
                        + dsc;
            } else {
                trackInfoTitle = item.title;
            }
            StringBuilder builder = new StringBuilder();
            // Builds five lines (status, current and unique listeners, peak, maximum and bitrate)
            // joined by the platform line separator. A non-zero status counts as online.
            builder.append(getString(info.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline));
            builder.append(newLine);

            builder.append(getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners));
            builder.append(newLine);

            builder.append(getString(R.string.metadata_peak_listeners,
                    info.peakListeners));
            builder.append(newLine);

            builder.append(getString(R.string.metadata_max_listeners,
                    info.maxListeners));
            builder.append(newLine);

            builder.append(getString(R.string.metadata_bitrate,
                    info.bitrate));

            shoutcast = builder.toString();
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
     * Returns false when the cache service is unbound or the name is null or empty. Otherwise it
     * asks the service for the full path and checks that the file exists on disk.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Plays the tapped row. Negative positions, such as RecyclerView.NO_POSITION (-1), are
     * ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A named preferences file that holds the shuffle and repeat modes. It is separate from the
     * getPreferences file that savePlaybackState and setupPlaylistView use for the scroll position
     * and playback state.
     */
    private SharedPreferences getActivityPreferences() {
        return getSharedPreferences("com.dorvavia.Disco.Radio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Finds the shuffle mode in this order: the saved "PLAYLIST_MODE" preference, the current
     * playlist's mode, the service's mode, and finally SEQUENTIAL. A saved name that no
     * ShuffleMode constant has makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            String savedMode = preferences.getString("PLAYLIST_MODE", null);
            if (savedMode != null) {
                mode = Playlist.ShuffleMode.valueOf(savedMode);
            }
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
     * Saves the first fully visible row (0 when no row is fully visible) and, with a playlist, the
     * playlist's playback state name and current index into the activity's own preferences.
     * setupPlaylistView scrolls back to "listIndex". commit writes synchronously before returning.
     * Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int visItemPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visItemPos == RecyclerView.NO_POSITION) {
                visItemPos = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visItemPos);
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
     * True only when both the service and a local playlist exist and the service holds the same
     * playlist. Most UI updates and all AudioServiceReceiver handling depend on this.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        return result;
    }

    /**
     * Applies the mode to both the local playlist and the service's playlist, which may be the
     * same object, and stores its name for getPlaylistMode. A toast appears only for a non-empty
     * message, so the options-menu entries, which pass null, change the mode silently.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
        }

        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while trying to keep the service's
     * current track selected. Nothing happens without a service or a new playlist.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.ensureInitialized();
                // If the service's playlist differs from the old local one and is not the same
                // playlist as the new one, the service is playing something else and is left
                // untouched.
                if (!svcPlaylist.isEqualTo(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept if it still points at the service's current
                    // item. Otherwise the current item is searched for in the new playlist, first
                    // by item and then by uri. For example, index -1 and a current item with uri U
                    // found at position 2 of the new list give 2. An index that is not valid in
                    // the new playlist is not applied.
                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state, so the new playlist does not report a stale
                // state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Always true below Android M. From M onward, the app needs the user to allow it to modify
     * system settings before a ringtone can be set.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Stores the pending request, then asks for confirmation. OK opens the system write-settings
     * screen for this package with request code 50, and onActivityResult checks again and resumes
     * with the stored values. Cancel, back or any other button clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int itemId) {
        this.pendingPermissionType = type;
        this.pendingTrackIndex = itemId;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                int buttonId = which;
                switch (buttonId) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.dorvavia.Disco.Radio");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Counts a device as having telephony when no TelephonyManager is returned or its phone type
     * is anything other than PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

    }

    /**
     * Checks whether the specified URL has been recorded as a bad URL.
     *
     * @param url The URL to check.
     * @return <code>true</code> if the URL is not null and is a new one (which
     * is likely to succeed), or <code>false</code> if the URL is null or has
     * been recorded as a bad URL.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. When the menu has not
     * been created yet, refreshSpinning stays true, so onCreateOptionsMenu calls this again once
     * the item exists, and then the flag drops to false.
     */
    private void updateRefreshProgress() {
        boolean wasSpinning = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            wasSpinning = false;
        }
        refreshSpinning = wasSpinning;
    }

    /**
     * Records the text even when the title view cannot be found, so it still reaches the saved
     * instance state. The view is looked up again after onStop or playTrack null it.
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
     * Creates a confirmation dialog.
     *
     * @param message          The message prompting the user for a response.
     * @param listener         The code to invoke when the user clicks OK or
     *                         Cancel.
     * @param cancelListener   The code to invoke when the dialog is cancelled.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Ignores null or empty messages.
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
     * Shows the pause button and hides play only when the service is playing and it holds this
     * playlist. Otherwise only play is visible, so another playlist playing in the service does
     * not show as playing here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);

        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * holds an item, that the item is not a live stream, and that a ringtone is not being set on a
     * device without telephony. Each failed check shows a long toast. When all pass, the item, the
     * playlist folder and the sound type go to SetRingtoneService.
     */
    private void startSetRingtoneService(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {

                        // A device without telephony may still set notification and alarm sounds;
                        // only the ringtone type is refused.
                        boolean wifiOnly = !hasTelephony();

                        if (wifiOnly && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            final Intent vit = new Intent(this, SetRingtoneService.class);
                            vit.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_ITEM", item);
                            vit.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            vit.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(vit);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the time label on first use and ignores the call if the layout has none.
     */
    private void setCurrentTimeText(final String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Names only the three RingtoneManager types used here. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * Makes the index current in the local playlist, then gets the item from the adapter. Only
     * when both the item and the service exist does it hand over the playlist and send a play
     * intent with TRACK_INDEX. If the service is not bound yet, the same intent is used to bind,
     * and onServiceConnected refreshes the UI. recyclerView must already exist, which onCreate
     * ensures.
     */
    private void playTrack(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        AudioItem item = null;
        AudioListAdapter adapter =
                (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(itemIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlayOnLoad(false);

            String action = audioService.getPlayAction();
            Intent pi = new Intent(action, null, this,
                    audioService.getClass());
            pi.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", itemIndex);
            startService(pi);
            // updateNowPlayingUi reloads the title from the service only while this field is null,
            // so clearing it makes the new track's title appear.
            trackTitleView = null;
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(pi, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Starts an EXPAND run in the playlist manager. It parks a freshly built playlist descriptor
     * with the current shuffle mode, no repeat and this class name as id in the manager, then
     * sends the resource array ids for files, titles, descriptions and types and asks for a save
     * afterwards. The refresh spinner starts here, and PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast stops it.
     */
    private void expandPlaylist() {
        Intent startIntent = new Intent("com.dorvavia.Disco.Radio.Radio76613.PlaylistManager.action" +
                ".EXPAND", null, getApplicationContext(), Radio76613_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Radio76613/radio_playlist_404187_432666_76613";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();
        // The descriptor is parked before startService, so it is already set by the time the
        // EXPAND intent is sent.
        Radio76613_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        startIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio76613_track_files);
        startIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio76613_track_titles);
        startIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio76613_track_descriptions);
        startIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio76613_track_types);
        startIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76613_playlist.json");
        startIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(startIntent);

        updateRefreshProgress();
    }

    /**
     * Applies the repeat mode to the service and the local playlist, and stores its name under
     * "REPEAT_MODE". A toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Does nothing unless the service holds this playlist. With a track, it shows the position as
     * time and, while playing, restarts the one-second progress loop. Without a track, it shows
     * "0:00". It always finishes by setting the play/pause buttons.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is fetched from the service only when the title view field has been
                // cleared, as after onStop or playTrack.
                if (trackTitleView == null) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }
                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing pending callbacks first keeps a single progress chain; without
                        // this, each call would add another one-second loop.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Binds the current playlist to the list. The adapter is created once, and later calls only
     * swap the playlist. The saved scroll position is restored, the cache flags are rechecked when
     * the cache service is bound, and any pending autoplay request is handled. Without a
     * RecyclerView nothing happens.
     */
    private void setupPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter tmpAdapter = recyclerView.getAdapter();
        if (tmpAdapter == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio76613));
        } else {
            AudioListAdapter adapt = (AudioListAdapter) tmpAdapter;
            if (adapt != null) {
                adapt.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIdx = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIdx);
            }
        }

        if (audioCacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }

        if (playlist != null && audioService != null) {
            // Autoplay starts only if the service is stopped, or paused on a different playlist.
            // For example, a service paused on this same playlist, or playing anything, gives
            // ready = false, so the user's session is not replaced. The request is cleared either
            // way.
            if (autoPlayTrack >= 0) {
                Playlist svcPlaylist = audioService.getPlaylist();
                boolean isEqual = playlist.isSamePlaylist(svcPlaylist);
                boolean ready = audioService.isStopped();
                if (!ready && audioService.isPaused()) {
                    ready = !isEqual;
                }
                if (ready) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstOnConnect = false;
            } else if (playFirstOnConnect) {
                Playlist svcPlaylist = audioService.getPlaylist();
                boolean isEqual = playlist.isSamePlaylist(svcPlaylist);
                boolean ready = audioService.isStopped();
                if (!ready && audioService.isPaused()) {
                    ready = !isEqual;
                }
                if (ready) {
                    playTrack(0);
                }
                playFirstOnConnect = false;
            }
        }
    }

    /**
     * Parks the current playlist in the manager before sending SAVE with the file name. The order
     * matters because the service is sent the intent right after the playlist is set.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio76613.PlaylistManager.action.SAVE", null, this,
                Radio76613_PlaylistManager.class);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76613_playlist.json");
        Radio76613_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Collapses the refresh item's action view and clears the pending-spinner flag, even when the
     * menu item does not exist.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Handles the control buttons. Play, pause and stop act only when the service is connected.
     * Play sends the playlist's current index, or 0 without a playlist, as TRACK_INDEX.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                String playAction = audioService.getPlayAction();
                Intent intent = new Intent(playAction, null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                String action = audioService.getPauseAction();
                Intent intent = new Intent(action, null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                String action = audioService.getStopAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service holds this playlist, the service moves to the previous track.
            // Otherwise only the local current index moves and the rows are redrawn, with no
            // playback started.
            if (isPlayingThisPlaylist()) {
                String action = audioService.getPreviousAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter tmpAdapter = recyclerView.getAdapter();
                if (tmpAdapter != null) {
                    tmpAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Next follows the same split as previous, using a MANUAL advance reason when only the
            // local playlist moves.
            if (isPlayingThisPlaylist()) {
                String action = audioService.getNextAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter tmpAdapter = recyclerView.getAdapter();
                if (tmpAdapter != null) {
                    tmpAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two modes: SEQUENTIAL becomes SHUFFLE, and any other mode
            // becomes SEQUENTIAL.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                String text = getString(R.string.audio_shuffle_is_on);
                setPlaylistMode(newMode, text);
            } else {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                String text = getString(R.string.audio_shuffle_is_off);
                setPlaylistMode(newMode, text);
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF, starting from OFF when there
            // is no playlist. Each step shows its own toast.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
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
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids are row positions set in onCreateItemContextMenu, so -1 marks an item that this
        // activity did not build, and it goes to the superclass.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info: the item is stored and progress dialog 3 is shown, and onPrepareDialog for
        // id 3 then starts the actual lookup. The selection is consumed even without a playlist or
        // item.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLiveStream();
                    pendingTrackInfoItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // The ringtone, notification and alarm groups follow one pattern. If the app may write
            // system settings, the flow moves on to the storage permission check; otherwise it
            // first asks for write-settings access. A disabled flag falls through to the final
            // return true.
            case 1: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
                break;
            }
            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                break;
            }
            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                break;
            }
            // Shares describeItem's text as plain text, or the station name when that text is
            // empty. A missing playlist or item shows an error toast and starts no chooser.
            case 4: {
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String text = describeItem(selected);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, StationNames.getName(this, accentIndex))
                                    : text;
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
            }
            // Download and then play. The play intent for this track and playlist is wrapped in a
            // PendingIntent and given to the cache download, either directly through the bound
            // service or inside a DOWNLOAD intent with AUTOPLAY set. It also carries a second
            // PendingIntent wrapping the manager's load intent for the playlist file. Only
            // downloadable items that are not live streams qualify.
            case 11: {
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.
                        // Otherwise PendingIntents with equal intents and the same code would
                        // resolve to one and the same PendingIntent.
                        int requestCode = IdGenerator.next();
                        Playlist current = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
                        if (current != null) {
                            playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_ID", current.id);
                        }
                        playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio76613_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio76613_PlaylistManager.createLoadIntent(this,
                                "Radio76613_playlist.json");
                        playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound, the download is requested from it
                        // directly; otherwise the DOWNLOAD intent below starts the cache service
                        // with the same data.
                        if (audioCacheService != null) {
                            audioCacheService.download(selected.uri, false, true, service);
                        } else {
                            Intent downloadIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT", service);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            }
            // Queues a download without autoplay, through the bound cache service or otherwise
            // through a DOWNLOAD intent with AUTOPLAY false.
            case 12: {
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(selected.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", selected.uri);
                        downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it the selection is still consumed
            // by the final return.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                        return true;
                    }
                }
                break;
            }
            // Groups 14 and 15 both simply play the row.
            case 14:
            case 15: {
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop (group 17) act only when the service holds this playlist and the row
            // is its current track, so a long-press on another row cannot pause or stop an
            // unrelated track.
            case 16: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlayOnLoad(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlayOnLoad(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            }
            // Replay restarts the current track and resets its stored progress to 0. For any other
            // row, only the stored progress is reset, and only when the cache service is bound.
            // The rows are redrawn after either change.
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
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy, through the bound cache service or otherwise through a
            // DELETE intent.
            case 19: {
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(selected.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", selected.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Known groups that did nothing, such as disabled ringtone options or non-downloadable
        // items, are still reported as handled.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls, the list, the restored dialog and title state, and the playlist. A
        // non-expandable list is built from resources right away; an expandable one is requested
        // from the playlist manager unless the manager is already busy.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio76613_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is replaced by the radio_controls layout. NO_ID lets the inflated root keep
            // its own id, which is how onToolbarSwatchReady later finds music_controls.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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

        recyclerView =
                (RecyclerView) findViewById(R.id.recycler);
        // Row size does not depend on adapter content, so data changes do not trigger a new
        // RecyclerView layout pass.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoring = false;

        // The station index is chosen only once; later onCreate calls keep an index that is
        // already set.
        if (accentIndex == -1) {
            accentIndex = StationNames.getDefaultIndex(this);
        }

        if (savedInstanceState != null) {
            // These keys must match the ones written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                // A saved pending item means a detail lookup was running; restoring then makes the
                // playlist load use a zero age below.
                restoring = true;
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
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreation after rotation does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;
        // While the manager is loading or expanding, a second request is not sent, and the running
        // job's broadcast will deliver the playlist.
        if (!Radio76613_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio76613_track_types,
                    R.array.Radio76613_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                boolean skipDownload = showingTrackInfo || restoring;
                // 0 when a dialog is being restored, otherwise 86400000 ms (24 hours). For
                // example, after rotation with the details dialog open, the max age is 0.
                long maxAge = skipDownload ? 0L : 86400000L;
                loadPlaylistIfStale(maxAge);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Radio76613/radio_playlist_404187_432666_76613";

                playlistExpander = playlistExpander.fromResources(this,
                        R.array.Radio76613_track_files,
                        R.array.Radio76613_track_titles,
                        R.array.Radio76613_track_descriptions,
                        R.array.Radio76613_track_types);

                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getPlaylistMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.id = getClass().getName();
                playlist = playlistExpander.build();
                setupPlaylistView();
            }
        } else {
            // On a fresh start the expandable flag is not restored, so it is computed here; after
            // recreation the saved values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio76613_track_types, R.array.Radio76613_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already in progress shows the spinner again, or records that it should
            // run once the menu exists.
            if (Radio76613_PlaylistManager.isExpanding(this)) {
                updateRefreshProgress();
            }
        }

        int ctrlStream = AudioManager.STREAM_MUSIC;
        // Volume keys then change the music stream while this screen is visible.
        setVolumeControlStream(ctrlStream);

        LinearLayout content = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, content);

        WindowManager wManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display disp = wManager.getDefaultDisplay();
        if (disp != null) {
            // Rotation stays -1 when no display is returned.
            displayRotation = disp.getRotation();
        }

        // -1 asks applyThemeColor to take the color from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field, so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup and removes the dialog,
                        // so its result never opens the details dialog. Nothing happens when no
                        // lookup is running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                int showAs = MenuItem.SHOW_AS_ACTION_ALWAYS;
                shareItem.setShowAsAction(showAs);
                if (shareItem != null) {
                    shareItem.setShowAsAction(showAs);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists. Clearing the field when the item
        // is removed keeps later spinner calls from touching a stale item.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                updateRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout content = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, content);
    }

    @Override
    protected void onDestroy() {
        // Stops any running lookup and drops the pending item, so no late result tries to show a
        // dialog. The service reference is cleared too.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, null);
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    result = true;
                }
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the expansion starts, so setupPlaylistView
                // can restore it when the expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
            case R.id.share: {
                // Prefers the service's now-playing text, unless it is the no-track text, plus the
                // current item's uri. Without a service track it describes the playlist's current
                // item. An empty result falls back to the station name.
                String title = "";
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        int pos = playlist.getCurrentIndex();
                        if (pos != -1) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            title = describeItem(currentItem);
                        }
                    }
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to, StationNames.getName(this, accentIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);

                result = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }

                result = true;
                break;
            }
            default: {
                break;
            }
        }

        if (!result) {
            if (super.onOptionsItemSelected(item)) {
                result = true;
            }
        }

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. Access is
        // checked again on return, because the screen gives no useful result code. The stored
        // request is resumed, and the storage permission may then be asked for; if access is still
        // missing, the request is dropped.
        if (requestCode == 50) {
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        // The list position and playback state are saved on every pause, so they survive even if
        // the process is later killed.
        super.onPause();
        savePlaybackState();
        configurationRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is refilled from the trackInfo fields each time it is shown, while dialog 3
        // starts the lookup for pendingTrackInfoItem.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Each of the five sections (artist, album, year, statistics, description) shows
                // its heading, separator and text only when its text is non-empty, and hides all
                // three otherwise. The title shows track_has_no_title when empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        boolean hasTitle = trackInfoTitle != null && trackInfoTitle.length() > 0;
                        titleText.setText(hasTitle ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    boolean hasArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;
                    if (hasArtist) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    boolean hasAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                    if (hasAlbum) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    boolean hasYear = trackInfoYear != null && trackInfoYear.length() > 0;
                    if (hasYear) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    boolean hasShoutcast = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                    if (hasShoutcast) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    boolean hasDsc = trackInfoDescription != null && trackInfoDescription.length() > 0;
                    if (hasDsc) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The saved scroll is posted so that it runs after the dialog's views
                            // have been laid out and the ScrollView has content to scroll.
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
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live streams get statistics through StreamInfoTask, unless the URL is the
                    // last one that failed. Other items read tags through MetadataLoader for
                    // assets or FileInfoTask otherwise.
                    if (item.type.isLiveStream()) {
                        if (isNewUrl(item.uri)) {
                            pendingTrackInfoItem = item;
                            StreamInfoTask.ResultListener cmd = new StreamInfoTask.ResultListener() {
                                @Override
                                public void onResult(final StreamInfo info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(final String url, final int errorCode) {
                                    // Only error codes -3 and -1 keep the url as lastBadUrl.
                                    if (errorCode == StreamInfoTask.ERROR_NO_SERVER || errorCode == StreamInfoTask.ERROR_NOT_STATS_PAGE) {
                                        // Other error codes leave lastBadUrl unchanged, so the
                                        // next request for that URL tries again.
                                        lastBadUrl = url;
                                    }
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(cmd);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // A URL that already failed skips the network and shows the details
                            // with empty statistics.
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;

                        // Clears the lookup state, then on the handler's thread swaps the progress
                        // dialog for a freshly built details dialog. Removing dialog 2 as well
                        // makes it be created anew.
                        TrackInfoCallback mdc = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo metadata) {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            removeDialog(2);
                                            trackInfoTitle = item.title;
                                            // Without tags, artist, album and year are blank.
                                            if (metadata != null) {
                                                trackInfoAlbum = metadata.album;
                                                trackInfoArtist = metadata.artist;
                                                trackInfoYear = metadata.year;
                                            } else {
                                                trackInfoAlbum = "";
                                                trackInfoArtist = "";
                                                trackInfoYear = "";
                                            }
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                            isNewUrl(item.uri);
                                        }
                                    });
                                }
                            }
                        };

                        boolean isAsset = item.isAsset();
                        if (isAsset) {
                            AssetFileDescriptor afd = null;
                            MetadataLoader task = new MetadataLoader(mdc);
                            trackInfoTask = task;

                            try {
                                String filePath = item.uri;
                                // Assets are opened relative to the playlist folder when one is
                                // set. For example, folder "music" and uri "a.mp3" give
                                // "music/a.mp3"; a null or empty folder leaves the uri as it is.
                                String prefix = playlist != null ? playlist.folder : null;
                                if (prefix != null && !("".equals(prefix))) {
                                    filePath = prefix
                                            + "/"
                                            + filePath;
                                }
                                afd = getAssets().openFd(filePath);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            removeDialog(2);
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = getString(R.string.error_could_not_open_file, item.uri);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(mdc);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, the details dialog shows the generic error title and
                    // description instead.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                removeDialog(2);
                                trackInfoTitle = getString(R.string.error_could_not_get_track_info_title);
                                trackInfoAlbum = "";
                                trackInfoArtist = "";
                                trackInfoYear = "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = getString(R.string.error_could_not_get_track_info_dsc);
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists react. A status of EXPANDED runs the expansion again, and
        // SAVED triggers a load with a 24-hour limit; any other status leaves the playlist as it
        // is.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio76613_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long cutoff = 86400000L;
                loadPlaylistIfStale(cutoff);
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
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the flag.
        configurationRetained = true;
        final Object obj = super.onRetainCustomNonConfigurationInstance();
        return obj;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a lookup is running; onCreate uses its presence to
        // treat the start as a restore.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binds both services, registers the receivers and refreshes the now-playing views. The
        // player type is reread each time.
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);

        // Binds only when not already bound or binding, so returning to the screen never stacks a
        // second connection. The START action with PLAYER_TYPE goes into the bind intent.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            String action = "com.dorvavia.Disco.Radio.audio.action.START";
            Intent i = new Intent(action, null, this, AudioService.class);
            i.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
            bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the audio cache service, which the cache connection then syncs.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and sets
        // the field back to null, which keeps every onStart paired with exactly one registration.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dorvavia.Disco.Radio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dorvavia.Disco.Radio.Radio76613.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dorvavia.Disco.Radio.Radio76613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dorvavia.Disco.Radio.Radio76613.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dorvavia.Disco.Radio.Radio76613.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dorvavia.Disco.Radio.Radio76613.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Updates the views at once from an already bound service, because the connection callback
        // does not run again then.
        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding it. It
        // then stops background work, unbinds, unregisters and stops the progress and blink
        // timers.
        super.onStop();
        if (playlistExpandable) {
            boolean isQuitting = Radio76613_PlaylistManager.isSavingOrExpanding(this);

            if (!isQuitting) {
                savePlaylist();
            }

        }


        // Cancelling keeps the task from redrawing the list after the screen has stopped.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            // Both flags are cleared, so the next onStart binds again.
            audioServiceBinding = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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

        // The progress loop and the blink stop here; onStart and onServiceConnected start them
        // again.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (blinkHelper != null) {
            blinkHelper.stop();
        }

        // The title and seek bar are looked up again after the next start, and the spinner is
        // reset because the menu may be rebuilt.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
            toolbarSwatchColor = primaryColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColor(secondaryColor);
    }

    private void applyThemeColor(int customThemeColor) {
        // With -1, the text color of the toolbar theme is used when that theme attribute resolves;
        // otherwise themeColor keeps its current value. Any other value is used as given.
        if (customThemeColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            themeColor = customThemeColor;
        }
        accentColor = themeColor;
        // The accent falls back to themeColor and is replaced by the theme's accent when the
        // toolbar theme resolves.
        int toolbarThemeId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), themeColor);
        }

        // Tints play, pause and stop with SRC_IN, so only the icon shapes take the color, and
        // gives the title and time texts the same color.
        ImageView image;
        image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView t;
        t = (TextView) findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(themeColor);
        }
        t = (TextView) findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(themeColor);
        }

        image = (ImageView) findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the parent screen can be reached for the "material" key.
        boolean isReachable = parentChecker.isReachable(this, "material");
        return isReachable;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio76613_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        String[] array = res.getStringArray(R.array.activity_000_classes);
        return array;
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
     * Runs in the background, reading the activity's playlist and service fields, and brings each
     * track's cache flags and states in line with files on disk and the service's playback. It
     * returns whether anything changed, and onPostExecute then redraws the list unless the task
     * was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio76613 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            AudioService currentAudioService = activity.audioService;
            boolean result = false;
            if (currentPlaylist != null &&
                    activity.audioCacheService != null) {

                // Queued downloads are sent again only when NetworkState currently allows
                // downloads.
                boolean anyCnx = NetworkState.isDownloadAllowed();

                if (currentAudioService != null) {
                    boolean isPlaylistPlaying = currentPlaylist.isSamePlaylist(currentAudioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current item for the comparisons below.
                    AudioItem currentItem = isPlaylistPlaying ? currentAudioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    result = false;
                    for (int idx = 0; idx < count && !isCancelled(); idx++) {
                        AudioItem item = currentPlaylist.getItem(idx);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // A known cache entry flagged as cached loses the flag when its file
                            // is gone. An unflagged DOWNLOADED entry gains the flag if its file
                            // exists, or drops to NONE otherwise. For example, DOWNLOADED with the
                            // file present becomes flagged and marks a change.
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A pinned item stays pinned only while its cached file still
                                // exists on disk.
                                if (cacheItem.cached) {
                                    if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries are queued again when allowed. PLAYING or
                                // STREAMING entries that are not the service's current track of
                                // this playlist become STOPPED, so stale playing marks disappear.
                                if (anyCnx && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!isPlaylistPlaying || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The current track of this playlist gets STREAMING or PLAYING while
                            // playing, and PAUSED while paused, whether or not the cache already
                            // knew it.
                            if (isPlaylistPlaying && isCurrentItem) {
                                if (currentAudioService.isPlaying()) {
                                    if (currentAudioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (currentAudioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run: flagged entries with
                    // files, and entries that are neither flagged nor DOWNLOADED, are skipped
                    // without marking a change.
                    int count = currentPlaylist.size();
                    result = false;
                    for (int idx = 0; idx < count && !isCancelled(); idx++) {
                        AudioItem item = currentPlaylist.getItem(idx);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (currentPlaylist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            Boolean changed = new Boolean(result);
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object resultObj) {
            Boolean changed = (Boolean) resultObj;
            if (!isCancelled()) {
                if (changed) {
                    RecyclerView listView = activity.recyclerView;
                    if (listView != null) {
                        RecyclerView.Adapter adapter =
                                listView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Reacts only while the service holds this playlist, so broadcasts about other playlists
         * leave this screen unchanged.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean playlistMatch = isPlayingThisPlaylist();

            if (!playlistMatch) {
                return;
            }

            if ("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState constant, because valueOf throws for
                // any other name.
                String serializedState = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.STATE");
                intent.getIntExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(serializedState);
                switch (playbackState) {
                    // Preparing shows the new title, shows the pause button, stops the blink with
                    // the label visible, and resets the time to "0:00".
                    case Preparing: {
                        String newTitle;
                        if (audioService != null) {
                            newTitle = audioService.getNowPlayingText();
                            setTrackTitle(newTitle);
                        }

                        updatePlayPauseButtons(true);

                        if (blinkHelper != null) {
                            if (currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        String zeroTime = "0:00";
                        setCurrentTimeText(zeroTime);

                        break;
                    }
                    // Stopped resets the seek bar and time, shows the play button and stops the
                    // blink. The title is cleared unless it already reads no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        String zeroTime = "0:00";
                        setCurrentTimeText(zeroTime);

                        updatePlayPauseButtons(false);

                        if (blinkHelper != null) {
                            if (currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        String noTrack = getString(R.string.no_track);
                        if (statusText != null && !statusText.equals(noTrack)) {
                            setTrackTitle("");
                        }

                        break;
                    }
                    // Playing refreshes the views and restarts the progress loop through
                    // updateNowPlayingUi, then stops any blink with the label visible.
                    case Playing: {
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null) {
                            if (currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }
                    // Paused starts the time label blinking; the progress loop has already stopped
                    // because isPlaying is false.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapt =
                        recyclerView.getAdapter();
                if (adapt != null) {
                    adapt.notifyDataSetChanged();
                }
            } else if ("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position defaults to 0 when the extra is missing.
                int seekPosition = 0;
                if (seekBar != null) {
                    seekPosition = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekPosition = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String description = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track. A non-empty text that arrives while the service is
                // stopped is blanked, unless the current title already reads no_track.
                boolean hasText = description != null && description.length() != 0;

                if (hasText) {
                    if (audioService != null) {
                        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                        if (playbackState == AudioService.PlaybackState.Stopped) {
                            String noTrack = getString(R.string.no_track);
                            if (statusText != null && !statusText.equals(noTrack)) {
                                description = "";
                            }
                        }
                    }
                } else {
                    description = getString(R.string.no_track);
                }
                setTrackTitle(description);
            } else if (!"com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dorvavia.Disco.Radio.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorvavia.Disco.Radio.Radio76613.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean serviceAdded = false;
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    // Checked before the swap against the old playlist: the service gets the new
                    // playlist again only if it had none or held the same playlist as before.
                    boolean prevKeysMatch = svcPlaylist == null || svcPlaylist.isSamePlaylist(playlist);
                    serviceAdded = prevKeysMatch;
                }

                // The old repeat mode and the saved shuffle mode are read before the swap.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio76613_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Repeat is kept from the old playlist, and shuffle is taken from
                    // getPlaylistMode().
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist runs before the view update, so the service's current track is
                    // carried into the new playlist that the adapter then shows.
                    syncPlaylist(playlist);
                    setupPlaylistView();
                    // Saving writes the loaded playlist back with the modes just applied.
                    savePlaylist();
                    if (serviceAdded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    // A paused track of this playlist starts the time label blinking, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("com.dorvavia.Disco.Radio.Radio76613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or stale saved playlist is rebuilt from resources by an expansion.
                expandPlaylist();
            } else if ("com.dorvavia.Disco.Radio.Radio76613.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needRestart = false;
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    // The same check as for a load, made before the expanded playlist replaces the
                    // old one; unlike a load, the result is not saved here.
                    boolean prevKeysMatch = svcPlaylist == null || svcPlaylist.isSamePlaylist(playlist);
                    needRestart = prevKeysMatch;
                }

                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist playlistExpanded = Radio76613_PlaylistManager.getCurrentPlaylist();
                if (playlistExpanded != null) {
                    playlist = playlistExpanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    setupPlaylistView();
                    if (needRestart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshProgress();
            } else if (!"com.dorvavia.Disco.Radio.Radio76613.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dorvavia.Disco.Radio.Radio76613.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant. Save and load errors
                    // are ignored; only expansion errors stop the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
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
}
