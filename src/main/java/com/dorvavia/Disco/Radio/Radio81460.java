/*
 * Shows a radio playlist in a list with play, pause and stop controls, and drives playback through
 * AudioService, which it binds while started together with AudioCacheService. The list either
 * comes straight from resource arrays or is loaded and expanded by Radio81460_PlaylistManager. The
 * manager's broadcasts hand back a new Playlist, which is merged into the audio service and then
 * reconciled with the cache by CacheSyncTask off the main thread. Playback state comes back as
 * local broadcasts that update the title, elapsed time, seek bar and blinking pause indicator.
 * Context menu entries set ringtones through a chain of permission steps, and also share,
 * download, delete and show track info dialogs; onStart binds and registers receivers, and onStop
 * saves, unbinds and unregisters them.
 */
package com.dorvavia.Disco.Radio;

import android.Manifest;
import android.app.Activity;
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
import java.util.List;

public class Radio81460 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Service instance taken from the binder in onServiceConnected and cleared in onDestroy. Most
     * handlers test it for null, because clicks and broadcasts can arrive before the bind
     * completes.
     */
    private AudioService audioService;
    private ServiceConnection playerConnection;
    /**
     * serviceBound is set once the connection is up. serviceBinding is set as soon as bindService
     * is called, so onStart does not issue a second bind while the first is still pending. onStop
     * clears both after unbinding.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so every instance of this activity uses the same checker; isParentReachable asks it
     * with the key "material".
     */
    private static ParentChecker parentPolicy = new ParentChecker();
    /**
     * Index of the station whose name StationNames returns for share text. It is -1 until onCreate
     * replaces it with the default index.
     */
    int artResId = -1;
    /**
     * Ringtone request carried across permission dialogs and the system settings screen. The code
     * is 1, 2 or 3 for ringtone, notification or alarm, and the index is the playlist position.
     * Both are -1 when nothing is pending, and onActivityResult resumes only when both are set.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private CacheSession cacheServiceRef;
    private ServiceConnection cacheConnection;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Background cache reconciliation, started after the playlist view updates or the cache
     * service connects; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Playlist shown in the list. After the audio service connects it may be swapped for the
     * service's own instance of the same list, so changes to the current index or modes are then
     * seen by both.
     */
    private Playlist playlist;
    private PlayerType playbackMode;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle. It is saved with the instance state, restored in
     * onCreate, and compared with the no_track string when playback stops or the now-playing text
     * changes.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * shareActionShown decides in onCreateOptionsMenu whether the share item is kept as an
     * always-visible action or removed. shareEnabled gates the share entry in the track context
     * menu and its handler. The constructor sets both to true.
     */
    private boolean shareActionShown;
    private boolean shareEnabled;
    /**
     * Phase of the blink cycle; the blink runnable flips it on each tick.
     */
    private boolean blinkVisible;
    private BlinkTimer blinker;
    /**
     * Created in the constructor, so posted work runs on the thread that built the activity.
     * showTrackInfo and the error paths use it to move work from task callbacks onto that thread.
     */
    private final Handler handler;
    /**
     * Each flag gates one context menu entry and its handler: alarm sound, notification sound and
     * ringtone. They start false, since the constructor leaves them at the field default.
     */
    private boolean alarmEnabled;
    private boolean notificationEnabled;
    private boolean ringtoneEnabled;
    private int primaryColor;
    private int secondaryColor;
    private int toolbarColor;
    private Toast toast;
    /**
     * Runnable that refreshes the elapsed time once a second while the service is playing. It is
     * removed from the time view's queue before being reposted, and again in onStop.
     */
    private Runnable positionUpdater;
    /**
     * The refresh menu item, set only while needRefreshAction keeps it in the menu. When it is
     * null, progress requests are deferred through startProgressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * True when refresh progress was requested before the refresh menu item existed;
     * onCreateOptionsMenu expands the action view once the item is found. It is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the menu keeps the refresh item; it is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    private boolean retainingInstance;
    /**
     * True when the track type and file resource arrays describe a list that must be expanded by
     * the playlist manager. It selects loadPlaylist over the direct build in onCreate, enables
     * saving in onStop and enables reloading in onRestart.
     */
    private boolean playlistIsExpandable;
    /**
     * True while the track info dialog is meant to be visible. Its OK button or a cancel clears
     * it, and it is saved so a recreated activity can show the dialog again.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the description area. It is captured in onSaveInstanceState, applied
     * after layout in onPrepareDialog, and reset to 0 for each new info result.
     */
    int trackInfoScrollY;
    /**
     * Strings shown by the track info dialog; an empty or null value hides that section's heading,
     * rule line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) starts the fetch and
     * cleared when a result or failure arrives. It is parcelled into the saved state so a fetch
     * interrupted by recreation can restart.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Stream address whose last info request failed with ERROR_NO_SERVER or ERROR_NOT_STATS_PAGE.
     * hasChangedHtml compares against it, so that address is answered with empty info without a
     * new request. Declared volatile because a task callback writes it.
     */
    volatile String lastBadHtml;
    private static boolean defaultEnabled = true;
    private int displayRotation;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on first creation; -1
     * means no request. It is consumed once, by updatePlaylistView or onServiceConnected,
     * whichever first has both the playlist and the service.
     */
    private int autoPlayTrack;
    /**
     * Request to start track 0 once the playlist and the service are ready, handled in the same
     * two places as autoPlayTrack; onCreate resets it to false.
     */
    private boolean playFirstPending;

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Runs the storage-permission step of setting a sound; the request is stored first so the
     * dialogs and the permission callback can pick it up. Without WRITE_EXTERNAL_STORAGE it either
     * shows a rationale dialog or asks directly. It passes requestCode as the permission request
     * code, so onRequestPermissionsResult can map it back to a sound type. With the permission it
     * starts SetRingtoneService at once and clears the pending request.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Cancel and any other button fall through to the default branch and
                            // drop the pending request, so a later settings result cannot resume
                            // it.
                            case DialogInterface.BUTTON_NEGATIVE: 
                            default: {
                                Radio81460.this.pendingRequestCode = -1;
                                Radio81460.this.pendingTrackIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The stored pendingRequestCode equals the requestCode argument
                                // here, so the permission result arrives under the same 1, 2 or 3
                                // code.
                                ActivityCompat.requestPermissions(Radio81460.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio81460.this.pendingRequestCode);
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener(){

                    // Dismissing the dialog without pressing a button also drops the pending
                    // request.
                    public final void onCancel(DialogInterface dialog) {
                        Radio81460.this.pendingRequestCode = -1;
                        Radio81460.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The system dialog's answer comes back to onRequestPermissionsResult under the same
            // code, which then reads pendingTrackIndex for the track.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Codes 1, 2 and 3 select ringtone, notification and alarm; any other code starts nothing
        // but still clears the pending request below.
        switch (requestCode) {
            case 1: {
                this.startRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.startRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.startRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected boolean isParentReachable() {
        return parentPolicy.isReachable(this, "material");
    }

    /**
     * First step when the app may not change system settings. A dialog explains the need, and OK
     * opens the system screen for this package with request code 50, which onActivityResult
     * watches in order to continue with setRingtoneWithPermission. The request is stored before
     * the dialog so that the continuation knows the sound type and track.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The action string equals Settings.ACTION_MANAGE_WRITE_SETTINGS, and the
                        // package data URI limits the screen to this app.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dorvavia.Disco.Radio"));
                        Radio81460.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: 
                    default: {
                        Radio81460.this.pendingRequestCode = -1;
                        Radio81460.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener(){

            public final void onCancel(DialogInterface dialog) {
                Radio81460.this.pendingRequestCode = -1;
                Radio81460.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The settings screen's result code is not read; the permission is checked again instead. If
     * it is now granted and a request is pending, the flow resumes with the storage check: for
     * example, code 3 and track 7 go on to setRingtoneWithPermission(3, 7) and then TYPE_ALARM. If
     * it is still denied, the pending request is dropped. Every result is also passed to the base
     * class.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons and the shuffle and repeat indicators; a null view is
     * ignored.
     */
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The service is given this activity's playlist before the play intent, so it
                    // plays from this list starting at its current index, or at 0 when there is no
                    // playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    Radio81460.getEventTag();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, it moves to the previous track itself.
                // Otherwise only the local current index moves and the list is redrawn, without
                // starting playback.
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same split as for previous: the service advances when it holds this list;
                // otherwise the local list advances with MANUAL as the reason and nothing plays.
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Two-state toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL. The current mode comes from getPlaylistMode, so a saved preference
                // wins over the list's own field.
                Playlist.ShuffleMode mode = this.getPlaylistMode();
                if (Playlist.ShuffleMode.SEQUENTIAL == mode) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the current
                // mode is taken as OFF, so the first tap selects ONE_TRACK and still stores it for
                // the service and in the preferences.
                Playlist.RepeatMode mode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * The menu item's id carries the track index and its group id carries the action;
     * onCreateItemContextMenu adds groups 1, 2, 3, 4 and 6. Every listed group returns true even
     * when its guard stops it early. An id of -1 or an unknown group goes to the base class.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            AudioItem itemx;
            switch (item.getGroupId()) {
                case 1: {
                    // Setting a sound is a two-step chain: system settings write access first,
                    // then storage permission. For example, group 2 at position 5 without write
                    // access calls requestWriteSettingsPermission(2, 5). After the settings screen
                    // returns with access granted, the chain continues as
                    // setRingtoneWithPermission(2, 5), which sets a notification sound.
                    if (!this.ringtoneEnabled) break;
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(1, position);
                        break;
                    }
                    this.requestWriteSettingsPermission(1, position);
                    break;
                }
                case 2: {
                    if (!this.notificationEnabled) break;
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, position);
                        break;
                    }
                    this.requestWriteSettingsPermission(2, position);
                    break;
                }
                case 3: {
                    if (!this.alarmEnabled) break;
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, position);
                        break;
                    }
                    this.requestWriteSettingsPermission(3, position);
                    break;
                }
                case 4: {
                    // Share text is built from the item's title, artist, album, year and shareable
                    // address; if it comes out empty, the station name is used instead. A missing
                    // playlist or item shows an error toast and nothing is sent.
                    if (!this.shareEnabled) break;
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        itemx = this.playlist.getItem(position);
                        if (itemx != null) {
                            String nowPlaying = this.buildNowPlayingText(itemx);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = this.getString(R.string.listening_to, StationNames.getName(this, this.artResId));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent == null) break;
                    this.startActivity(shareIntent);
                    break;
                }
                case 11: {
                    // Downloads a track and plays it when done, only for downloadable items that
                    // are not live streams. The play intent for AudioService carries the track,
                    // playlist id, manager prefix and title, plus a pending intent that reloads
                    // the saved playlist file. The whole play intent is wrapped in another pending
                    // intent that the cache service can fire after the download. Each pending
                    // intent gets a fresh request code from IdGenerator, so the system does not
                    // match it to an earlier one.
                    if (this.playlist == null || (itemx = this.playlist.getItem(position)) == null || !itemx.isDownloadable() || itemx.type.isLiveStream()) break;
                    int autoPlayRequestCode = IdGenerator.next();
                    Playlist playlist = this.playlist;
                    String itemTitle = itemx.title;
                    Intent playIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
                    if (playlist != null) {
                        playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_ID", playlist.id);
                    }
                    playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio81460_PlaylistManager.getRadio81460_PlaylistManager());
                    if (itemTitle != null && !itemTitle.isEmpty()) {
                        playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TITLE", itemTitle);
                    }
                    Intent loadIntent = Radio81460_PlaylistManager.createLoadIntent(this, "Radio81460_playlist.json");
                    PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                    playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                    PendingIntent autoPlayIntent = PendingIntent.getService(this, autoPlayRequestCode, playIntent, 0);
                    if (autoPlayIntent != null) {
                        // With the cache service bound, the download starts by a direct call.
                        // Otherwise the same request goes out as a DOWNLOAD intent with the
                        // autoplay extras, and startService launches the service if it is not
                        // running.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(itemx.uri, false, true, autoPlayIntent);
                            Radio81460.getEventTag();
                            this.getActivityTitleForAnalytics();
                            break;
                        }
                        Intent intent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", itemx.uri);
                        intent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", true);
                        intent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT", autoPlayIntent);
                        this.startService(intent);
                        Radio81460.getEventTag();
                        this.getActivityTitleForAnalytics();
                        break;
                    }
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }
                case 12: {
                    // Queues a download without autoplay, under the same downloadable and
                    // not-live-stream guard.
                    if (this.playlist == null || (itemx = this.playlist.getItem(position)) == null || !itemx.isDownloadable() || itemx.type.isLiveStream()) break;
                    if (this.audioCacheService != null) {
                        this.audioCacheService.enqueueDownload(itemx.uri);
                        break;
                    }
                    Context context = this.getApplicationContext();
                    Intent intent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
                    intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", itemx.uri);
                    intent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false);
                    this.startService(intent);
                    break;
                }
                case 13: {
                    // Cancelling needs the bound cache service; without it the selection is
                    // consumed and nothing happens.
                    if (this.playlist == null || this.audioCacheService == null || (itemx = this.playlist.getItem(position)) == null) break;
                    this.audioCacheService.cancelDownload(itemx.uri);
                    break;
                }
                case 6: {
                    // Only records the item and shows the progress dialog; onPrepareDialog for
                    // dialog 3 then starts the actual fetch.
                    if (this.playlist != null && (itemx = this.playlist.getItem(position)) != null) {
                        itemx.type.isLiveStream();
                        this.gettingTrackInfo = itemx;
                        this.showDialog(3);
                    }
                    break;
                }
                case 14: 
                case 15: {
                    this.playTrack(position);
                    Radio81460.getEventTag();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    boolean playable = false;
                    // Pause applies only when the service holds this playlist and the chosen
                    // position is its current track, so it cannot pause a different track. The
                    // stop entry below uses the same guard.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        playable = true;
                    }
                    if (!playable) break;
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlayOnLoad(false);
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                    break;
                }
                case 17: {
                    boolean playable = false;
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        playable = true;
                    }
                    if (!playable) break;
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlayOnLoad(false);
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                    break;
                }
                // For the track now playing from this list, the service replays it from the start
                // and its stored progress is reset. For any other track, only its stored progress
                // in the cache is reset to 0. Either change redraws the list; without the cache
                // service, a track that is not current is left alone.
                case 18: {
                    boolean playable = false;
                    if (this.audioService != null && this.playlist != null) {
                        boolean notify = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            playable = true;
                        }
                        if (playable) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlayOnLoad(false);
                            this.audioService.replay();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                            }
                            notify = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                            notify = true;
                        }
                        if (notify) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                break;
                            }
                        }
                        break;
                    }
                    break;
                }
                case 19: {
                    // Deletes the cached copy, by direct call when the cache service is bound or
                    // through a DELETE intent otherwise.
                    if (this.playlist == null || (itemx = this.playlist.getItem(position)) == null) break;
                    if (this.audioCacheService != null) {
                        this.audioCacheService.deleteItem(itemx.uri);
                        break;
                    }
                    Context context = this.getApplicationContext();
                    Intent intent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DELETE", null, context, AudioCacheService.class);
                    intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", itemx.uri);
                    this.startService(intent);
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen and picks how the playlist arrives. After the controls stub is inflated
     * and the buttons and list are wired, saved state restores the track info dialog and the
     * refresh flags. If the playlist manager is not already loading, an expandable list is
     * requested through loadPlaylist and arrives later by broadcast, while a plain list is built
     * from resource arrays at once. If a load is in progress, only the refresh flags are set and
     * the broadcast will deliver the list.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio81460_activity_title);
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only while their fields are null, and updatePlayPauseButtons
        // repeats the lookup lazily, so either may run first.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager((RecyclerView.LayoutManager)this.layoutManager);
        if (this.artResId == -1) {
            this.artResId = StationNames.getDefaultIndex(this);
        }
        // set when track info is being shown or fetched, so the playlist is loaded without a maximum age
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            // The restored keys must match those written in onSaveInstanceState, including the
            // spelling LastBad7Html.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfo != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        // The autoplay extra is read only on first creation, so recreation after a rotation does
        // not replay the requested track.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.playFirstPending = false;
        if (!Radio81460_PlaylistManager.isLoading(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio81460_track_types, R.array.Radio81460_track_files);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours, the maximum age passed for an ordinary start.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable list is built here from four parallel resource arrays. It uses
                // the same name and id as expandPlaylist, with shuffle from getPlaylistMode and
                // repeat off, so both routes produce lists with the same name and id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio81460/radio_playlist_404187_432666_81460";
                Playlist.PlaylistExpander filledExpander = expander.fromResources(this, R.array.Radio81460_track_files, R.array.Radio81460_track_titles, R.array.Radio81460_track_descriptions, R.array.Radio81460_track_types);
                filledExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                filledExpander.shuffleMode = this.getPlaylistMode();
                filledExpander.repeatMode = Playlist.RepeatMode.OFF;
                filledExpander.id = this.getClass().getName();
                this.playlist = filledExpander.build();
                this.updatePlaylistView();
            }
        } else {
            // While a load is already running, a fresh start still computes the expandable flag
            // for the menu, and a recreated activity keeps the restored values. If the manager is
            // expanding, refresh progress is requested and deferred until the menu exists.
            if (savedInstanceState == null) {
                this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio81460_track_types, R.array.Radio81460_track_files);
                this.needRefreshAction = this.playlistIsExpandable;
            }
            if (Radio81460_PlaylistManager.isExpanding(this)) {
                this.updateRefreshAction();
            }
        }
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to take the text color of the toolbar theme.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info in a view kept in trackInfoView, so onPrepareDialog can fill it.
     * Dialog 3 is an indeterminate progress shown while the info is fetched.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    public final void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag keeps onSaveInstanceState from restoring a dialog the
                        // user closed.
                        Radio81460.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    public final void onCancel(DialogInterface dialog) {
                        Radio81460.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress stops the fetch and discards the dialog; with no
                        // task pending, the cancel has no further effect.
                        if (Radio81460.this.pendingTask != null) {
                            Radio81460.this.pendingTask.cancel(true);
                            Radio81460.this.pendingTask = null;
                            Radio81460.this.gettingTrackInfo = null;
                            Radio81460.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * The share item is either kept as an always-shown action with its icon or removed. The
     * refresh item is kept only when needRefreshAction is set. When progress was requested before
     * the menu existed, it starts now that the refresh item has been found.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareActionShown) {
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
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.updateRefreshAction();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the service reference, so later callbacks see null.
     */
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.gettingTrackInfo = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle choices leave handled false, so the base class also receives them after the mode is
     * set. Repeat choices need a playlist; without one they also go to the base class.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                // Saves the scroll position and playback state, then asks the manager to rebuild
                // the list from resources; the result arrives as PLAYLIST_EXPANDED.
                this.savePlaybackState();
                this.expandPlaylist();
                Radio81460.getEventTag();
                this.getActivityTitleForAnalytics();
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist == null) {
                    handled = false;
                    break;
                }
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist == null) {
                    handled = false;
                    break;
                }
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist == null) {
                    handled = false;
                    break;
                }
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                break;
            }
            case R.id.stop: {
                if (this.audioService == null) break;
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                break;
            }
            case R.id.share: {
                // Prefers the service's now-playing text, skipping the no_track placeholder, and
                // appends the current item's address when it is shareable. For example,
                // now-playing text "Song A" with a shareable address gives listening_to applied to
                // "Song A", then a space and the address. Without a track it uses this list's
                // current item, and with nothing at all the station name.
                String nowPlayingString = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        nowPlayingString = this.getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (nowPlayingString.length() > 0) {
                            nowPlayingString = nowPlayingString + " ";
                        }
                        nowPlayingString = nowPlayingString + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlayingString = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (nowPlayingString.length() == 0) {
                    nowPlayingString = this.getString(R.string.listening_to, StationNames.getName(this, this.artResId));
                }
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", nowPlayingString);
                this.startActivity(sendIntent);
                break;
            }
            default: {
                handled = false;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Saving on pause keeps the scroll position, playback state and current track in the
     * activity's preferences before the screen goes to the background.
     */
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 is refilled from the trackInfo fields on every show, so it also works after
     * recreation. Each of the five sections (artist, album, year, stream stats and description)
     * shows its heading, rule line and text only when its value is not empty.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    CharSequence title;
                    // A missing or empty title shows the track_has_no_title string instead.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        title = this.trackInfoTitle;
                    } else {
                        title = this.getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }
                boolean artist_empty = this.trackInfoArtist == null || this.trackInfoArtist.length() == 0;
                View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (!artist_empty) {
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
                } else {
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
                boolean album_empty = this.trackInfoAlbum == null || this.trackInfoAlbum.length() == 0;
                View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (!album_empty) {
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
                } else {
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
                boolean year_empty = this.trackInfoYear == null || this.trackInfoYear.length() == 0;
                View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (!year_empty) {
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
                } else {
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
                boolean shoutcast_empty = this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() == 0;
                View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (!shoutcast_empty) {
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
                } else {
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
                boolean description_empty = this.trackInfoDescription == null || this.trackInfoDescription.length() == 0;
                View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (!description_empty) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(this.trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the description text has been
                            // laid out in the scroll view.
                            scrollView.post(new Runnable(){

                                public final void run() {
                                    scrollView.scrollTo(0, Radio81460.this.trackInfoScrollY);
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
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for gettingTrackInfo, choosing by item type. A live stream
            // whose address differs from lastBadHtml gets a StreamInfoTask; one whose address
            // failed last time gets empty stream info at once. Other items are read from their
            // metadata: assets through MetadataLoader on an opened asset descriptor, anything else
            // through FileInfoTask on the address. With no item, only an error toast is posted.
            final AudioItem audioItem = this.gettingTrackInfo;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (this.hasChangedHtml(audioItem.uri)) {
                        this.gettingTrackInfo = audioItem;
                        // Both the result and the error callback come from the task; showTrackInfo
                        // moves the display work onto the handler.
                        StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.ResultListener(){

                            public final void onResult(StreamInfo info) {
                                Radio81460.this.showTrackInfo(audioItem, info);
                            }

                            public final void onError(String url, int code) {
                                // On error, onResult still shows the empty info. Only codes -3
                                // and -1 keep the address in lastBadHtml.
                                if (code == StreamInfoTask.ERROR_NO_SERVER || code == StreamInfoTask.ERROR_NOT_STATS_PAGE) {
                                    Radio81460.this.lastBadHtml = url;
                                }
                            }
                        });
                        this.pendingTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }
                    this.showTrackInfo(audioItem, StreamInfo.empty());
                    return;
                }
                this.gettingTrackInfo = audioItem;
                TrackInfoCallback listener = new TrackInfoCallback(){

                    // Replaces the progress dialog with the info dialog. The title and description
                    // come from the playlist item, and artist, album and year from the read
                    // metadata. A null result empties those three so their sections are hidden,
                    // and the stream stats field is always emptied here.
                    public final void onTrackInfo(TrackInfo trackInfo) {
                        Radio81460.this.removeDialog(3);
                        Radio81460.this.pendingTask = null;
                        Radio81460.this.gettingTrackInfo = null;
                        Radio81460.this.trackInfoTitle = audioItem.title;
                        if (trackInfo != null) {
                            Radio81460.this.trackInfoArtist = trackInfo.artist;
                            Radio81460.this.trackInfoAlbum = trackInfo.album;
                            Radio81460.this.trackInfoYear = trackInfo.year;
                        } else {
                            Radio81460.this.trackInfoArtist = "";
                            Radio81460.this.trackInfoAlbum = "";
                            Radio81460.this.trackInfoYear = "";
                        }
                        Radio81460.this.trackInfoShoutcast = "";
                        Radio81460.this.trackInfoDescription = audioItem.description;
                        Radio81460.this.trackInfoScrollY = 0;
                        Radio81460.this.showingTrackInfo = true;
                        Radio81460.this.showDialog(2);
                    }
                };
                if (audioItem.isAsset()) {
                    MetadataLoader metadataLoader = new MetadataLoader(listener);
                    this.pendingTask = metadataLoader;
                    try {
                        String filename = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // The asset path joins the playlist folder and the item's address: for
                        // example, folder "music" and address "a.mp3" give "music/a.mp3". A null
                        // or empty folder uses the address alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                        metadataLoader.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        // If the asset cannot be opened, the fetch state is cleared and the error
                        // toast is posted on the handler.
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.gettingTrackInfo = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable(){

                                public final void run() {
                                    Toast.makeText(Radio81460.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        return;
                    }
                }
                FileInfoTask task = new FileInfoTask(listener);
                this.pendingTask = task;
                task.execute(new String[]{audioItem.uri});
                return;
            }
            if (this.handler != null) {
                this.handler.post(new Runnable(){

                    public final void run() {
                        Toast.makeText(Radio81460.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage permission request started by setRingtoneWithPermission. Codes 1, 2 and
     * 3 start the matching sound type for pendingTrackIndex when the first result is granted, and
     * a denial or empty result does nothing. Other codes go to the base class, and the pending
     * request is cleared in every case.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * When a stopped activity with an expandable list comes back, the manager's saved status
     * decides the refresh. EXPANDED rebuilds the list from resources, SAVED reloads the saved file
     * with the 24-hour maximum age, and any other status leaves the current list.
     */
    protected void onRestart() {
        super.onRestart();
        if (this.playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio81460_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated; onPause clears the flag again.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the values that onCreate restores. The description scroll is measured only while the
     * info dialog is showing; otherwise no scroll is written and onCreate falls back to 0.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binding and registration are guarded so repeated starts do not stack them. AudioService is
     * bound with a START intent unless a bind is done or pending, and the cache service is bound
     * whenever it is not. The three receivers are registered through LocalBroadcastManager only
     * while their fields are null, and onStop clears all of these. The final UI update acts only
     * when a service reference exists and holds this list.
     */
    protected void onStart() {
        super.onStart();
        this.playbackMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.dorvavia.Disco.Radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
            // The bind result arrives in playerConnection.onServiceConnected, which sets
            // serviceBound.
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.dorvavia.Disco.Radio.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.dorvavia.Disco.Radio.Radio81460.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dorvavia.Disco.Radio.Radio81460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dorvavia.Disco.Radio.Radio81460.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dorvavia.Disco.Radio.Radio81460.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dorvavia.Disco.Radio.Radio81460.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        this.updateNowPlayingUi();
    }

    /**
     * Undoes onStart. An expandable list is saved unless the manager is already saving, then the
     * cache sync is cancelled, both services are unbound and the receivers unregistered. The title
     * and seek bar views are dropped, so they are looked up again and the title is rewritten after
     * the next bind.
     */
    protected void onStop() {
        super.onStop();
        if (this.playlistIsExpandable && !Radio81460_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The blink and the position updates stop here; after the next bind onServiceConnected
        // starts them again while paused or playing.
        this.stopBlinking();
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.positionUpdater);
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }

    /**
     * -1 for the dark color means none: the control bar keeps its background, and only the tint
     * colors are recomputed.
     */
    protected void onToolbarSwatchReady(int primaryColorDark, int primaryColor) {
        if (primaryColorDark != -1) {
            this.toolbarColor = primaryColorDark;
            LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(primaryColor);
    }

    protected void onUserLeaveHint() {
    }

    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio81460_activity_title);
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventTag() {
        String tag = "Radio";
        return tag.toLowerCase() + "_event";
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * -1 means the primary color is derived from the toolbar theme's text color. If that theme
     * attribute is missing, the previous primaryColor stays, which at first is the constructor's
     * value. The secondary color becomes the theme's accent, falling back to the primary color.
     * The play, pause and stop icons and the title and time texts are tinted with the primary
     * color.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int tbThemeResId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (tbThemeResId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, tbThemeResId));
                this.primaryColor = primaryColor;
            }
        } else {
            this.primaryColor = primaryColor;
        }
        this.secondaryColor = this.primaryColor;
        int tbThemeResId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (tbThemeResId != 0) {
            this.secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, tbThemeResId), this.primaryColor);
        }
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.primaryColor);
        }
        TextView timeView = (TextView)this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.primaryColor);
        }
        ImageView stopView = (ImageView)this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Holds PLAYLIST_MODE and REPEAT_MODE, written by setShuffleMode and setRepeatMode.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.dorvavia.Disco.Radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A saved PLAYLIST_MODE preference wins; without one, the playlist's mode is used, then the
     * service's, then SEQUENTIAL. The saved value is an enum name, so renaming a ShuffleMode
     * constant makes valueOf throw IllegalArgumentException for preferences written earlier.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = this.getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row (0 when no row is fully visible), plus the playlist's
     * playback state name and current index, in this activity's own preferences. commit writes
     * synchronously, and updatePlaylistView reads listIndex back to restore the scroll.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Called whenever a playlist arrives. It creates the adapter once or swaps its list, restores
     * the saved scroll row, and starts a cache sync when the cache service is bound. A pending
     * autoplay then starts only if the service is stopped, or paused on a different list. For
     * example, AutoPlayTrack 2 while the service is paused on this same list is dropped without
     * playing.
     */
    private void updatePlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio81460));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences prefs = this.getPreferences(0);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
        if (this.audioCacheService != null) {
            this.cacheTask = new CacheSyncTask();
            this.cacheTask.activity = this;
            this.cacheTask.execute();
        }
        if (this.playlist != null && this.audioService != null) {
            boolean matches;
            if (this.autoPlayTrack >= 0) {
                matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.playFirstPending) {
                matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
                    this.playTrack(0);
                }
            } else {
                // With no autoplay request, the method returns before touching playFirstPending.
                return;
            }
            this.playFirstPending = false;
        }
    }

    /**
     * True only when both exist and the service's playlist is the same playlist as this one;
     * playback broadcasts and the button states depend on it.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Asks the manager service to load the saved playlist file; the result comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio81460.PlaylistManager.action.LOAD", null, this, Radio81460_PlaylistManager.class);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio81460_playlist.json");
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        this.startService(intent);
    }

    /**
     * Write access to system settings is a runtime check only from Android M on; earlier versions
     * are treated as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * No telephony manager, or any phone type other than 0, counts as phone hardware; only the
     * ringtone type depends on this.
     */
    private boolean hasPhoneHardware() {
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != 0;
    }

    /**
     * Checks each precondition in turn and shows a specific toast at the first that fails:
     * external storage mounted, a playlist, a valid index with an item, an item that is not a live
     * stream, and phone hardware when the type is TYPE_RINGTONE. The item and the playlist folder
     * then go to SetRingtoneService, whose RINGTONE_SET and ERROR broadcasts SetRingtoneReceiver
     * listens for.
     */
    private void startRingtoneService(int trackIndex, int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (this.hasPhoneHardware() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the mode on the activity's list and on the service's list, which can be the same object
     * after onServiceConnected. It also stores the mode, so getPlaylistMode returns it next time.
     * Menu selections pass a null message and so show no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        Playlist servicePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences audioPrefs = this.getAudioPreferences();
        if (audioPrefs != null) {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * The service gets the mode through its setter and the local list directly; the REPEAT_MODE
     * preference is stored as the enum name.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences audioPrefs = this.getAudioPreferences();
        if (audioPrefs != null) {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * A tap on a row plays it; negative positions are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            this.playTrack(index);
            Radio81460.getEventTag();
            this.getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasPhoneHardware()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Sets the local current index first, then plays only if the adapter has an item there and a
     * service reference exists. Clearing trackTitleView makes updateNowPlayingUi write the new
     * title. If the connection has been unbound since, the same play intent is used to bind again,
     * and onServiceConnected then updates the UI.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlayOnLoad(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateNowPlayingUi();
            }
        }
    }

    /**
     * For example, title "Song" with artist "A" and year "1999" gives "Song (A, 1999)", and album
     * "B" alone gives "Song (B)". A shareable address is appended after a space. Without a title,
     * only the address is used. The result is always passed through the listening_to format, even
     * when the inner text is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        StringBuilder nowPlayingBuilder = new StringBuilder();
        if (item != null) {
            boolean hasAlbum;
            boolean hasYear;
            boolean hasArtist;
            StringBuilder audioInfoBuilder = new StringBuilder();
            String trackTitle = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            if (trackTitle != null && trackTitle.length() > 0) {
                audioInfoBuilder.append(trackTitle);
                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    audioInfoBuilder.append(" (");
                    if (hasArtist) {
                        audioInfoBuilder.append(artist);
                        if (hasAlbum) {
                            audioInfoBuilder.append(", ").append(album);
                        }
                        if (hasYear) {
                            audioInfoBuilder.append(", ").append(year);
                        }
                    } else if (hasAlbum) {
                        audioInfoBuilder.append(album);
                        if (hasYear) {
                            audioInfoBuilder.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        audioInfoBuilder.append(year);
                    }
                    audioInfoBuilder.append(")");
                }
                String audioInfo = audioInfoBuilder.toString();
                if (item.hasShareableUri()) {
                    audioInfo = (audioInfo.length() > 0 ? audioInfo + " " : audioInfo) + item.uri;
                }
                nowPlayingBuilder.append(audioInfo);
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    nowPlayingBuilder.append(item.uri);
                }
            }
        }
        return this.getString(R.string.listening_to, nowPlayingBuilder.toString());
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws, and the
     * callers in this class pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return this.getString(resId);
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the button constant it
     * receives; the cancel listener covers dismissal without a button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener l, DialogInterface.OnCancelListener c) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, l).setNegativeButton(android.R.string.cancel, l).setOnCancelListener(c).create().show();
    }

    /**
     * Clears the fetch state at once, then posts the display to the handler, because it may be
     * called from a task callback. Only a non-null result that is not the very StreamInfo.empty()
     * instance, compared by reference, is formatted as stream stats. Those stats are status,
     * current and unique listeners, peak, maximum and bitrate, one per line. A song title from the
     * stream is added below the item title after a blank line.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        this.pendingTask = null;
        this.gettingTrackInfo = null;
        if (this.handler != null) {
            this.handler.post(new Runnable(){

                public final void run() {
                    String trackInfoString;
                    Radio81460.this.removeDialog(3);
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        String name = streamInfo.getSongTitle();
                        if (name.length() > 0) {
                            Radio81460.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + name;
                        } else {
                            Radio81460.this.trackInfoTitle = item.title;
                        }
                        StringBuilder streamInfoString = new StringBuilder();
                        // A status of 0 reads as offline, and any other value as online.
                        boolean online = streamInfo.status != 0;
                        streamInfoString.append(Radio81460.this.getString(online ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        int currentListeners = streamInfo.currentListeners;
                        int uniqueListeners = streamInfo.uniqueListeners;
                        streamInfoString.append(lineSeparator);
                        streamInfoString.append(Radio81460.this.getString(R.string.metadata_current_listeners, currentListeners, uniqueListeners));
                        int peakListeners = streamInfo.peakListeners;
                        streamInfoString.append(lineSeparator);
                        streamInfoString.append(Radio81460.this.getString(R.string.metadata_peak_listeners, peakListeners));
                        int maxListeners = streamInfo.maxListeners;
                        streamInfoString.append(lineSeparator);
                        streamInfoString.append(Radio81460.this.getString(R.string.metadata_max_listeners, maxListeners));
                        streamInfoString.append(lineSeparator);
                        streamInfoString.append(Radio81460.this.getString(R.string.metadata_bitrate, streamInfo.bitrate));
                        trackInfoString = streamInfoString.toString();
                    } else {
                        Radio81460.this.trackInfoTitle = item.title;
                        trackInfoString = "";
                    }
                    Radio81460.this.trackInfoShoutcast = trackInfoString;
                    Radio81460.this.trackInfoArtist = "";
                    Radio81460.this.trackInfoAlbum = "";
                    Radio81460.this.trackInfoYear = "";
                    Radio81460.this.trackInfoDescription = item.description;
                    Radio81460.this.trackInfoScrollY = 0;
                    Radio81460.this.showingTrackInfo = true;
                    Radio81460.this.showDialog(2);
                    Radio81460.this.hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * Hands the manager an empty playlist that carries only name, id and modes, plus the ids of
     * the four resource arrays to fill it from. SAVE_AFTER_EXPANDING is set to true, and the
     * PLAYLIST_EXPANDED handler, unlike the loaded one, does not save. The refresh progress runs
     * until the expanded or error broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio81460.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio81460_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio81460/radio_playlist_404187_432666_81460";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio81460_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio81460_track_files);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio81460_track_titles);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio81460_track_descriptions);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio81460_track_types);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio81460_playlist.json");
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateRefreshAction();
    }

    /**
     * The playlist goes to the manager through its static current-playlist slot rather than in the
     * intent; the file name matches loadPlaylist's.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio81460.PlaylistManager.action.SAVE", null, this, Radio81460_PlaylistManager.class);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio81460_playlist.json");
        Radio81460_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * One Toast is created and then reused, so each new message is set on the same toast instead
     * of building another.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void setTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the saved state and the Stopped
     * check still see the latest text.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * The pause button shows only while playing and while the service holds this list; otherwise
     * play shows, so playback of another list leaves this screen offering play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playlistIsPlaying = isPlaying && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playlistIsPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playlistIsPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * If the refresh item exists, its action view is expanded now; otherwise
     * startProgressWhenReady defers that to onCreateOptionsMenu.
     */
    private void updateRefreshAction() {
        boolean waitForActionView = true;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            waitForActionView = false;
        }
        this.startProgressWhenReady = waitForActionView;
    }

    /**
     * Collapses the progress and cancels any deferred start.
     */
    private void stopRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Refreshes the bar only when the service holds this list. The title is written only when
     * trackTitleView is null, as it is after playTrack or onStop, so newer broadcast text is not
     * overwritten. While playing, the updater is removed and posted again with a 1000 ms delay,
     * keeping a single pending copy.
     */
    private void updateNowPlayingUi() {
        if (this.audioService != null && this.isPlayingPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getCurrentPosition();
                // -1 from the service means no position, shown as 0:00.
                String timeString = position != -1 ? TimeFormatter.format(position) : "0:00";
                this.setTimeText(timeString);
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.removeCallbacks(this.positionUpdater);
                    this.timeCurrentView.postDelayed(this.positionUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Makes the time view visible again when stopping, since the blink may have left it hidden;
     * nothing happens until the time view has been looked up.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.timeCurrentView != null) {
            this.blinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the seek bar back to 0 and the time text to 0:00, as the Stopped broadcast needs.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setTimeText("0:00");
    }

    /**
     * True only when the cache service is bound and the file path it gives for the name exists on
     * disk.
     */
    private boolean isCachedFilePresent(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getFilePath(path)).exists();
    }

    // hands the loaded playlist to the service, keeping the service's current track and state where it plays the same list
    private void mergeServicePlaylist(Playlist loadedPlaylist) {
        if (this.audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // Applies when the service's list differs in content from this activity's but is
                // the same playlist as the loaded one; the current index is then carried over. The
                // service's index is kept if it still points at the playing item; otherwise the
                // playing item is searched for in the loaded list, first as an item and then by
                // address. For example, a playing item that moved from position 3 to 4 sets the
                // loaded list's index to 4. A service holding an unrelated list is left alone.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The loaded list takes over the service's playback state, so the row states match
                // what is actually playing.
                loadedPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * False for a null address, and true for any address other than the last one that failed.
     */
    private boolean hasChangedHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Sets defaults and builds the two service connections and the blink and position runnables;
     * the Handler is created here, before onCreate runs.
     */
    public Radio81460() {
        this.serviceBound = false;
        this.serviceBinding = false;
        this.primaryColor = 0xDFFFFFFF;
        this.secondaryColor = 0xDFFFFFFF;
        this.shareEnabled = true;
        this.shareActionShown = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.toast = null;
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.playbackMode = PlayerType.STREAM;
        this.playerConnection = new ServiceConnection(){

            // Takes the service from the binder, then reconciles playlists. An empty service gets
            // this list. A service holding the same playlist supplies its own instance, which this
            // activity and the adapter then share. A service on another list is left as it is. Any
            // pending autoplay request is then served, but only once this playlist exists.
            public final void onServiceConnected(ComponentName className, IBinder service) {
                Radio81460.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
                Radio81460.this.serviceBound = true;
                Radio81460.this.updateNowPlayingUi();
                // Paused playback of this list restarts the blinking time that onStop stopped.
                if (Radio81460.this.audioService != null && Radio81460.this.isPlayingPlaylist() && Radio81460.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    Radio81460.this.startBlinking();
                }
                if (Radio81460.this.playlist != null && Radio81460.this.audioService != null) {
                    Playlist servicePlaylist = Radio81460.this.audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        Radio81460.this.audioService.setPlaylist(Radio81460.this.playlist);
                        Radio81460.this.audioService.playerType = 3;
                        Radio81460.this.audioService.setAutoPlayOnLoad(false);
                    } else if (Radio81460.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Radio81460.this.playlist = servicePlaylist;
                        Radio81460.this.audioService.playerType = 3;
                        Radio81460.this.audioService.setAutoPlayOnLoad(false);
                        AudioListAdapter adapter = (AudioListAdapter)Radio81460.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    if (Radio81460.this.autoPlayTrack >= 0) {
                        Radio81460.this.playTrack(Radio81460.this.autoPlayTrack);
                        Radio81460.this.autoPlayTrack = -1;
                        Radio81460.this.playFirstPending = false;
                    } else if (Radio81460.this.playFirstPending) {
                        Radio81460.this.playTrack(0);
                        Radio81460.this.playFirstPending = false;
                    }
                }
            }

            public final void onServiceDisconnected(ComponentName className) {
                Radio81460.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection(){

            // Once bound, the cache service is given its two file names, and a sync task is
            // started to reconcile the rows with the cache.
            public final void onServiceConnected(ComponentName className, IBinder service) {
                Radio81460.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
                Radio81460.this.cacheBound = true;
                Radio81460.this.audioCacheService.setCurrentFile("audio_cache.dat");
                Radio81460.this.audioCacheService.prefetch("Radio81460_cache.dat");
                Radio81460.this.cacheTask = new CacheSyncTask();
                Radio81460.this.cacheTask.activity = Radio81460.this;
                Radio81460.this.cacheTask.execute();
            }

            public final void onServiceDisconnected(ComponentName className) {
                Radio81460.this.cacheBound = false;
                Radio81460.this.cacheServiceRef = null;
            }
        };
        // Each tick switches the time view between two visibility values and flips blinkVisible;
        // BlinkTimer runs it.
        Runnable run = new Runnable(){
            public final void run() {
                if (Radio81460.this.timeCurrentView != null) {
                    int visibility = Radio81460.this.blinkVisible ? 0 : 4;
                    Radio81460.this.timeCurrentView.setVisibility(visibility);
                    Radio81460.this.blinkVisible = !Radio81460.this.blinkVisible;
                }
            }
        };
        this.blinker = new BlinkTimer(run);
        // While playing, it reposts itself every 1000 ms on the seek bar when one exists,
        // otherwise on the time view. Once playback stops, the chain ends after one last update. A
        // position of -1 sets the bar to -1 and shows 0:00.
        this.positionUpdater = new Runnable(){

            public final void run() {
                int seekPosition;
                if (Radio81460.this.audioService != null) {
                    if (Radio81460.this.seekBar != null) {
                        seekPosition = Radio81460.this.audioService.getCurrentPosition();
                        if (seekPosition != -1) {
                            Radio81460.this.seekBar.setProgress(seekPosition);
                            Radio81460.this.setTimeText(TimeFormatter.format(seekPosition));
                        } else {
                            Radio81460.this.seekBar.setProgress(seekPosition);
                            Radio81460.this.setTimeText("0:00");
                        }
                        if (Radio81460.this.audioService.isPlaying()) {
                            Radio81460.this.seekBar.postDelayed(Radio81460.this.positionUpdater, 1000L);
                        }
                    } else {
                        seekPosition = Radio81460.this.audioService.getCurrentPosition();
                        if (seekPosition != -1) {
                            Radio81460.this.setTimeText(TimeFormatter.format(seekPosition));
                        } else {
                            Radio81460.this.setTimeText("0:00");
                        }
                        if (Radio81460.this.audioService.isPlaying()) {
                            Radio81460.this.timeCurrentView.postDelayed(Radio81460.this.positionUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dorvavia.Disco.Radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist, keep the old repeat mode,
     * apply getPlaylistMode, merge the list into the service and redraw; only LOADED saves it
     * back. NOT_LOADED falls back to expanding from resources. EXPANDED and ERROR_EXPANDING end
     * the refresh progress, while the other errors and SAVED change nothing here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            boolean serviceIsThisPlaylist;
            String action = intent.getAction();
            if ("com.dorvavia.Disco.Radio.Radio81460.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isCurrentPlaylist = false;
                // This test runs before this.playlist is replaced, so it compares the service's
                // list with the old one; a service with no list also counts.
                if (Radio81460.this.audioService != null && (Radio81460.this.audioService.getPlaylist() == null || Radio81460.this.audioService.getPlaylist().isSamePlaylist(Radio81460.this.playlist))) {
                    isCurrentPlaylist = true;
                }
                // A freshly loaded list keeps the repeat mode of the list it replaces, and its
                // shuffle mode comes from getPlaylistMode, whatever the saved file held.
                Playlist.RepeatMode repeatMode = Radio81460.this.playlist != null ? Radio81460.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio81460.this.getPlaylistMode();
                Playlist newServicePlaylist = Radio81460_PlaylistManager.getCurrentPlaylist();
                if (newServicePlaylist != null) {
                    Radio81460.this.playlist = newServicePlaylist;
                    Radio81460.this.playlist.repeatMode = repeatMode;
                    Radio81460.this.playlist.shuffleMode = shuffleMode;
                    Radio81460.this.mergeServicePlaylist(Radio81460.this.playlist);
                    Radio81460.this.updatePlaylistView();
                    // The loaded list is saved back straight away, carrying the repeat and shuffle
                    // modes just applied.
                    Radio81460.this.savePlaylist();
                    if (isCurrentPlaylist) {
                        Radio81460.this.audioService.setPlaylist(Radio81460.this.playlist);
                        Radio81460.this.audioService.playerType = 3;
                    }
                    Radio81460.this.updateNowPlayingUi();
                    if (Radio81460.this.audioService != null && Radio81460.this.isPlayingPlaylist() && Radio81460.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Radio81460.this.startBlinking();
                    }
                }
            } else if ("com.dorvavia.Disco.Radio.Radio81460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the saved list could not be loaded, the list is rebuilt from the resource
                // arrays instead.
                Radio81460.this.expandPlaylist();
            } else if ("com.dorvavia.Disco.Radio.Radio81460.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                serviceIsThisPlaylist = false;
                if (Radio81460.this.audioService != null && (Radio81460.this.audioService.getPlaylist() == null || Radio81460.this.audioService.getPlaylist().isSamePlaylist(Radio81460.this.playlist))) {
                    serviceIsThisPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Radio81460.this.playlist != null ? Radio81460.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio81460.this.getPlaylistMode();
                Playlist newServicePlaylist = Radio81460_PlaylistManager.getCurrentPlaylist();
                if (newServicePlaylist != null) {
                    Radio81460.this.playlist = newServicePlaylist;
                    Radio81460.this.playlist.repeatMode = repeatMode;
                    Radio81460.this.playlist.shuffleMode = shuffleMode;
                    Radio81460.this.mergeServicePlaylist(Radio81460.this.playlist);
                    Radio81460.this.updatePlaylistView();
                    if (serviceIsThisPlaylist) {
                        Radio81460.this.audioService.setPlaylist(Radio81460.this.playlist);
                        Radio81460.this.audioService.playerType = 3;
                    }
                }
                Radio81460.this.stopRefreshProgress();
            } else if ("com.dorvavia.Disco.Radio.Radio81460.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dorvavia.Disco.Radio.Radio81460.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra holds a PlaylistStatus name; ERROR_LOADING and ERROR_SAVING
                    // leave the screen as it is.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_LOADING: 
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Radio81460.this.stopRefreshProgress();
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist, so playback of another list
     * leaves this screen untouched. STATE_CHANGED drives the buttons, the blink and the reset,
     * then redraws the rows. POSITION_CHANGED moves the seek bar and the time.
     * NOW_PLAYING_TEXT_CHANGED and ERROR set the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            int position;
            String action = intent.getAction();
            if (!Radio81460.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.STATE");
                intent.getIntExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant, since Enum.valueOf
                // throws for anything else.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (Radio81460.this.audioService != null) {
                            Radio81460.this.setTrackTitle(Radio81460.this.audioService.getNowPlayingText());
                        }
                        Radio81460.this.updatePlayPauseButtons(true);
                        Radio81460.this.stopBlinking();
                        if (Radio81460.this.seekBar != null) {
                            Radio81460.this.seekBar.setProgress(0);
                        }
                        Radio81460.this.setTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        Radio81460.this.updateNowPlayingUi();
                        Radio81460.this.updatePlayPauseButtons(true);
                        Radio81460.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Radio81460.this.updatePlayPauseButtons(false);
                        Radio81460.this.startBlinking();
                        break;
                    }
                    case Stopped: {
                        Radio81460.this.resetProgress();
                        Radio81460.this.updatePlayPauseButtons(false);
                        Radio81460.this.stopBlinking();
                        // On Stopped, the title is cleared unless it is null or already the
                        // no_track placeholder.
                        if (Radio81460.this.statusText == null || Radio81460.this.statusText.equals(Radio81460.this.getString(R.string.no_track))) break;
                        Radio81460.this.setTrackTitle("");
                    }
                }
                RecyclerView.Adapter adapter = Radio81460.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio81460.this.seekBar != null) {
                    position = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
                    Radio81460.this.seekBar.setProgress(position);
                    Radio81460.this.setTimeText(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
                    Radio81460.this.setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. A non-empty text arriving while
                // stopped becomes empty unless the title is already the placeholder.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = Radio81460.this.getString(R.string.no_track);
                } else if (Radio81460.this.audioService != null) {
                    AudioService.PlaybackState state = Radio81460.this.audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Stopped && Radio81460.this.statusText != null && !Radio81460.this.statusText.equals(Radio81460.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                Radio81460.this.setTrackTitle(nowPlaying);
            } else if ("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dorvavia.Disco.Radio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio81460.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Runs off the main thread after a playlist update or a cache connection, and reconciles each
     * row's cache record with the files on disk and with what the service is playing. It reads the
     * activity's fields directly and returns whether anything changed; onPostExecute redraws the
     * list only then, and only when not cancelled. The loop checks isCancelled on each row, so
     * onStop can end it early.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio81460 activity;

        final protected Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            AudioService audioService = this.activity.audioService;
            boolean didUpdate = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean downloadsAllowed = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    boolean isMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays a different list, each row is compared with
                    // AudioItem.empty() rather than with the service's item.
                    AudioItem currentItem = isMatch ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    didUpdate = false;
                    for (int i = 0; i < trackCount && !this.isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String mediaUrl = audioItem.uri;
                            boolean itemIsCurrent = audioItem.isSameAs(currentItem);
                            if (this.activity.audioCacheService.contains(mediaUrl)) {
                                CacheItem item = this.activity.audioCacheService.getItem(mediaUrl);
                                // A pinned entry stays pinned only while its cached file still
                                // exists; otherwise it is unpinned.
                                if (item.cached) {
                                    if (!this.activity.isCachedFilePresent(item.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(mediaUrl, false);
                                        didUpdate = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (this.activity.isCachedFilePresent(item.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(mediaUrl, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(mediaUrl, CacheItem.CacheState.NONE);
                                    }
                                    didUpdate = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // Queued rows are enqueued again only while NetworkState allows
                                // downloads and the item is downloadable and not live.
                                if (downloadsAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.enqueueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isMatch || !itemIsCurrent)) {
                                    this.activity.audioCacheService.setItemStatus(mediaUrl, CacheItem.CacheState.STOPPED);
                                    didUpdate = true;
                                }
                            }
                            // The current row takes the live state: STREAMING or PLAYING while
                            // playing, and PAUSED while paused. In any other state its record is
                            // left as it is.
                            if (isMatch && itemIsCurrent) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState cacheState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService = this.activity.audioCacheService;
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = this.activity.audioCacheService;
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService = this.activity.audioCacheService;
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setItemStatus(mediaUrl, cacheState);
                                didUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and playback states are left
                    // untouched.
                    int trackCount = playlist.size();
                    didUpdate = false;
                    for (int i = 0; i < trackCount && !this.isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String mediaUrl = audioItem.uri;
                            if (this.activity.audioCacheService.contains(mediaUrl)) {
                                CacheItem item = this.activity.audioCacheService.getItem(mediaUrl);
                                if (item.cached) {
                                    if (this.activity.isCachedFilePresent(item.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(mediaUrl, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (this.activity.isCachedFilePresent(item.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(mediaUrl, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(mediaUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                didUpdate = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }
            return new Boolean(didUpdate);
        }

        final protected void onPostExecute(Object changed) {
            boolean result = (Boolean)changed;
            if (!this.isCancelled() && result && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        final protected void onCancelled() {
        }
    }

}
