/*
 * Shows a list of audio tracks and drives a separately running playback service and a download
 * cache service from it. The list is built straight from resource arrays, or, when those arrays
 * describe an expandable playlist, it comes from a playlist manager service that loads, expands
 * and saves a JSON file and reports back by local broadcast. onStart binds both services and
 * registers three receivers, and onStop saves, unbinds and unregisters them, so every use of a
 * service field first checks it for null. Buttons, list clicks and both menus become intents
 * started on the playback service, while its broadcasts update the title, time, seek bar and
 * play/pause buttons. Track details are gathered by background tasks into fields that survive
 * recreation through the saved instance state, and are shown in managed dialogs.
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
import android.media.MediaMetadataRetriever;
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the list adapter, so the adapter and the buttons call back into the
 * methods below.
 */
public class Radio76621 extends AndromoActivity implements AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener, View.OnClickListener {
    /**
     * Background color for the music controls strip, taken from the swatch in onToolbarSwatchReady
     * whenever a real color, not -1, arrives.
     */
    private int toolbarColor;
    private static boolean enabled;
    /**
     * -1 means not chosen yet; onCreate replaces it with StationNames.getDefaultIndex, and both
     * share paths pass it to StationNames.getName for their fallback text.
     */
    int accentColor = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * Together with permissionRequestType, this remembers a ringtone request while a permission
     * screen or dialog is open: this field holds the kind (1 ringtone, 2 notification, 3 alarm)
     * and the other holds the track index; -1 in both means nothing is pending.
     */
    private int permissionRequestCode = -1;
    /**
     * Holds the track index, not a type, despite its name; onRequestPermissionsResult hands it to
     * setMediaAsType as the track.
     */
    private int permissionRequestType = -1;
    /**
     * The last text given to setTrackTitle, kept even when no title view exists yet so it can be
     * saved in the instance state and shown again after recreation.
     */
    private String statusText;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One reused Toast, so a new shuffle or repeat message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for the control icons and texts, replaced by applyToolbarColors; this starting value
     * stays only when no toolbar theme resolves.
     */
    private int toolbarColorValue = 0xDFFFFFFF;
    private int toolbarAccentColor = 0xDFFFFFFF;
    /**
     * serviceBound turns true only in onServiceConnected; bindRequested is set as soon as
     * bindService is called, so onStart does not bind twice while the asynchronous connection is
     * still pending. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    /**
     * The three receivers are non-null only between onStart and onStop; onStart creates and
     * registers them with the local broadcast manager and onStop unregisters and clears them.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from onServiceConnected of cacheConnection until onStop unbinds or the service
     * disconnects.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * These capability flags decide which context menu entries onCreateItemContextMenu adds and
     * which groups onContextItemSelected acts on; the three sound flags start false and sharing
     * starts true.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar instead of pinning
     * it there.
     */
    private boolean showShareItem = true;
    private TextView titleView;
    private TextView timeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    /**
     * Flipped by each blinker tick to alternate the time view between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity and used to post dialog and track info work onto the thread that
     * created it, so it runs after the current callback returns.
     */
    private final Handler handler = new Handler();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist the list shows; it can be replaced wholesale when the playlist manager reports
     * a loaded or expanded list, or by the service's own copy when that is the same playlist.
     */
    private Playlist playlist;
    private CacheSession pendingCallback;
    /**
     * The running cache reconciliation task, kept so onStop can cancel it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The display rotation read in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Set when a configuration-change instance is being retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * The refresh menu item, present only while refreshPending keeps it in the menu; null
     * otherwise, which is what updateRefreshProgress and stopRefreshProgress test.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh spinner was asked for before the menu existed; onCreateOptionsMenu
     * starts the spinner then and clears it. Saved across recreation.
     */
    private boolean refreshProgress;
    /**
     * True for expandable playlists, which keep the refresh item in the options menu. Saved across
     * recreation.
     */
    private boolean refreshPending;
    /**
     * Track index from the launching intent to play once both the playlist and the service are
     * available; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to start once both playlist and service exist; onCreate clears it.
     */
    private boolean autoPlayPending;
    private boolean playlistExpandable;
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
    /**
     * URI whose stream info lookup last failed with a "no server" or "not a stats page" error;
     * onPrepareDialog skips the network for that same URI. Written from the stream info error
     * callback and read on the UI thread, hence volatile.
     */
    volatile String lastBadHtml;
    /**
     * The background lookup in progress for the track info dialog, kept so it can be cancelled
     * from the progress dialog or onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose details are being fetched; non-null means a lookup is in progress and, once
     * saved, makes the next onCreate treat track info as showing.
     */
    AudioItem trackInfoItem;
    /**
     * The view inflated for the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * The track info fields are what the dialog shows; they are filled by showTrackInfo or the
     * file metadata callback and written to and read back from the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the track info text, restored after layout so a long description keeps
     * its place across rotation.
     */
    int trackInfoScrollY;
    /**
     * True while the track info dialog is up; the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Managed dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog
     * and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    static {
        enabled = true;
    }

    public Radio76621()
    {
        super();
    }

    /**
     * Handles the control strip and the shuffle and repeat indicators; views with any other id are
     * ignored, as is a null view.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                /*
                 * If the audioService is not null, there is something to play
                 */
                    if (this.audioService != null) {
                        // The service is given this activity's playlist before the play intent, so
                        // the track index below refers to the same list the service plays.
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 3;
                        Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        // Plays the playlist's current track, or track 0 with no playlist; for
                        // example a current index of 4 sends TRACK_INDEX 4.
                        int i = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                        localIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", i);
                        localIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
                        this.startService(localIntent);
                        // The event name and title are computed for analytics but their results
                        // are not used here.
                        Radio76621.getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                // Previous and next go through the service only when it is already playing this
                // playlist; otherwise the local playlist cursor moves and the list is redrawn so
                // the highlight follows, and with no playlist a toast is shown.
                case R.id.prev: // Back to previous song
                    if (this.isServicePlayingPlaylist()) {
                        this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
                        if (localAdapter != null) {
                            localAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (this.isServicePlayingPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        // Marks the advance as manual, as opposed to one caused by a track ending.
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
                        if (localAdapter != null) {
                            localAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Any mode other than SEQUENTIAL counts as on, so a press always lands on one
                    // of the two modes with a matching toast.
                    if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Each press moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no
                    // playlist the current mode counts as OFF, so the press sets ONE_TRACK on the
                    // service and in the preferences.
                    switch (this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF)
                    {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Plays the tapped row; a negative index, which no track has, is ignored.
     */
    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        this.playTrack(trackIndex);
        Radio76621.getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * The menu item id carries the track index and the group id the action, so
     * onContextItemSelected can find both from the chosen item; nothing is added for a null
     * playlist or an index outside it.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextmenu, int trackIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem item = this.playlist.getItem(trackIndex);
            if (item != null) {
                contextmenu.setHeaderTitle(item.title);
                // Arbitrarily assign group ids starting at 6
                contextmenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a device with a phone, as reported by hasPhone.
            if (this.canSetRingtone) {
                if (this.hasPhone()) {
                    // Arbitrarily assign group ids starting at 1
                    contextmenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (this.canSetNotificationSound) {
                contextmenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.canSetAlarmSound) {
                contextmenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.canShare) {
                contextmenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The overrides below answer fixed questions from the base activity: analytics title and type,
     * toolbar use, parent classes and whether the parent screen is reachable.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio76621_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static ParentChecker with the "material" name.
     */
    @Override
    protected boolean isParentReachable() {
        return Radio76621.helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses for the system write-settings
     * screen. On return the pending ringtone request is resumed if writing is now allowed, or
     * dropped if not; any other request code goes straight to the superclass, which is called in
     * every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Both fields must still be set, since a cancelled confirmation has already
                // cleared them.
                if (this.permissionRequestCode != -1 && this.permissionRequestType != -1) {
                    this.setRingtoneOrSound(this.permissionRequestCode, this.permissionRequestType);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The item id is the track index set by onCreateItemContextMenu, so -1 means no track and goes
     * to the superclass. Groups 1 to 4 and 6 come from the item context menu built here; groups 11
     * to 19 are handled the same way for cache and playback actions. Every handled group returns
     * true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        int i = menuitem.getItemId();

        if (i != -1) {
            boolean updateList;
            String text;
            Intent sendIntent;

            int groupId = menuitem.getGroupId();
            switch (groupId) {
                case 1:
                    // Sets the track as a sound only when the capability flag allows it; without
                    // settings-write access the kind and track are remembered and the system
                    // permission screen is offered first.
                    if (this.canSetRingtone) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneOrSound(1, i);
                        } else {
                            this.requestWriteSettingsPermission(1, i);
                        }
                    }
                    break;

                case 2:
                    if (this.canSetNotificationSound) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneOrSound(2, i);
                        } else {
                            this.requestWriteSettingsPermission(2, i);
                        }
                    }
                    break;

                case 3:
                    if (this.canSetAlarmSound) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneOrSound(3, i);
                        } else {
                            this.requestWriteSettingsPermission(3, i);
                        }
                    }
                    break;

                // Shares a plain text line about the chosen track through the system chooser; no
                // intent is started when the playlist or item is missing, only a toast.
                case 4:
                    if (this.canShare) {
                        sendIntent = null;
                        if (this.playlist != null) {
                            AudioItem audioitem = this.playlist.getItem(i);
                            if (audioitem != null) {
                                text = this.getNowPlayingText(audioitem);
                                // Falls back to "listening to" plus the station name only when the
                                // built text is empty.
                                if (text.length() == 0) {
                                    text = this.getString(R.string.listening_to, StationNames.getName(this, this.accentColor));
                                }
                                sendIntent = new Intent("android.intent.action.SEND");
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            this.startActivity(sendIntent);
                        }
                    }
                    break;

                // Stores the item and shows the progress dialog; the actual lookup is started by
                // onPrepareDialog for DIALOG_GETTING_TRACK_INFO, which reads trackInfoItem.
                case 6:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(i);
                        if (item != null) {
                            boolean bLive = item.type.isLiveStream();
                            this.trackInfoItem = item;
                            this.showDialog(Radio76621.DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Downloads the track and plays it when done. Only downloadable items that are not
                // live streams qualify.
                case 11:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(i);
                        if ((item != null) && (item.isDownloadable()) && !item.type.isLiveStream()) {
                            // A fresh request code per PendingIntent keeps each one distinct;
                            // PendingIntents that differ only in extras would otherwise be treated
                            // as the same and reuse the first one's extras.
                            final int requestCode = IdGenerator.next();
                            final Playlist thisPlaylist = this.playlist;
                            final String thisTitle = item.title;
                            // The play intent carries everything the service needs to find the
                            // track even without this activity: index, player type, playlist id,
                            // manager action prefix and title, with the title left out when null
                            // or empty.
                            Intent playIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", i);
                            playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
                            if (thisPlaylist != null) {
                                playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_ID", thisPlaylist.id);
                            }
                            playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio76621_PlaylistManager.getActionPrefix());
                            if (thisTitle != null && !thisTitle.isEmpty()) {
                                playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TITLE", thisTitle);
                            }
                            // Add the load playlist intent to run in case the playlist has to be loaded
                            Intent loadIntent = Radio76621_PlaylistManager.createLoadIntent(this, "Radio76621_playlist.json");
                            // Nested inside the play intent so the service can load the saved
                            // playlist file first if it has no playlist in memory.
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (pendingIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD intent with AUTOPLAY set and the
                                // play PendingIntent attached.
                                AudioCacheService cacheService = this.audioCacheService;
                                if (cacheService != null) {
                                    this.audioCacheService.download(item.uri, false, true, pendingIntent);
                                } else {
                                    // The service isn't bound, so launch using an intent
                                    Intent downloadIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(downloadIntent);
                                }
                                Radio76621.getEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Queues a download without playback, again only for downloadable items that are
                // not live streams, directly on the bound cache service or through a DOWNLOAD
                // intent with AUTOPLAY false.
                case 12:
                    if (this.playlist != null) {
                        AudioItem theItem = this.playlist.getItem(i);
                        if ((theItem != null) && (theItem.isDownloadable()) && !theItem.type.isLiveStream()) {
                            final AudioCacheService cacheService = this.audioCacheService;
                            if (cacheService != null) {
                                this.audioCacheService.enqueueDownload(theItem.uri);
                            } else {
                                // The service isn't bound, so launch using an intent
                                Intent downloadIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", theItem.uri);
                                downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; there is no intent fallback here, so
                // with the cache unbound this does nothing.
                case 13:
                    if (this.playlist != null){
                        AudioCacheService cacheService = this.audioCacheService;
                        if (cacheService != null) {
                            AudioItem theItem = this.playlist.getItem(i);
                            if (theItem != null) {
                                cacheService.cancelDownload(theItem.uri);
                            }
                        }
                    }
                    break;

                // PLAY
                case 14:
                // Groups 14 and 15 both start the chosen track.
                case 15:
                    this.playTrack(i);
                    Radio76621.getEventName();
                    this.getActivityTitleForAnalytics();
                    break;

                // Pause acts only when the service plays this same playlist and the chosen row is
                // its current track; autoplay on load is turned off first so the paused track does
                // not restart.
                case 16:
                    if ((this.audioService != null) && (this.playlist != null)
                            && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
                            && (this.playlist.isCurrentIndex(i))){
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlayOnLoad(false);
                        sendIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(sendIntent);
                    }
                    break;

                // Stop uses the same condition as pause: service playing this playlist and the
                // chosen row being its current track.
                case 17:
                    if ( (this.audioService != null) && (this.playlist != null)
                            && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
                            && (this.playlist.isCurrentIndex(i))) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlayOnLoad(false);
                        sendIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(sendIntent);
                    }
                    break;

                // Replay restarts the current track through the service and, when the cache is
                // bound, resets the track's saved progress to 0; for any other track only the
                // saved progress is reset. The list is redrawn whenever something changed.
                case 18:
                    updateList = false;
                    if ((this.audioService != null) && (this.playlist != null)) {
                        if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i))) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlayOnLoad(false);
                            this.audioService.replay();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getUri(i), 0);
                            }
                            updateList = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(i), 0);
                            updateList = true;
                        }
                        if (updateList) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                // Deletes the track's cached file, directly through the bound cache service or
                // with a DELETE intent when it is not bound.
                case 19:
                    if (this.playlist != null) {
                        AudioItem theItem = this.playlist.getItem(i);
                        if (theItem != null) {
                            AudioCacheService cacheService = this.audioCacheService;
                            if (cacheService != null) {
                                this.audioCacheService.deleteItem(theItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", theItem.uri);
                                this.startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuitem);
            }
            return true;
        }

        return super.onContextItemSelected(menuitem);
    }

    /**
     * Sets up views, restores saved state and then chooses how the playlist is obtained; service
     * binding and receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Radio76621_activity_title);

        // Add the player controls
        ViewStub radioControlStub = (ViewStub) this.findViewById(R.id.music_controls);
        // The controls layout is swapped into the stub here; if inflating yields nothing the stub
        // is hidden so it takes no space.
        if (radioControlStub != null) {
            radioControlStub.setLayoutResource(R.layout.radio_controls);
            // With no inflated id (View.NO_ID), the inflated view keeps the id from its own layout.
            radioControlStub.setInflatedId(View.NO_ID);
            View localRadioControls = radioControlStub.inflate();
            if (localRadioControls == null) {
                radioControlStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not already found, and each one found gets this activity
        // as its click listener.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when only the list contents
        // change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.accentColor == -1) {
            this.accentColor = StationNames.getDefaultIndex(this);
        }

        boolean savedShowingTrackInfo = false;

        // Restores track info and refresh state saved by onSaveInstanceState; the keys here must
        // match the ones written there.
        if (savedInstanceState != null) {
            savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = savedShowingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved in-progress item means a lookup was cut off by recreation, so the playlist
            // is treated as showing track info and reloaded without accepting a saved copy.
            if (this.trackInfoItem != null) {
                savedShowingTrackInfo = true;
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

            this.refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The intent may name a track to play automatically
        Intent localIntent = this.getIntent();
        // Autoplay is read only on a fresh start, so a rotation does not play the requested track
        // again.
        if (localIntent != null && savedInstanceState == null) {
            this.autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);
            localIntent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;

        // There are three start paths. With the manager idle, an expandable list starts an
        // asynchronous load and a fixed one is built right away from resource arrays. While the
        // manager is loading or expanding, only the refresh flags are brought back.
        if(!Radio76621_PlaylistManager.isLoading(this)) {
            // Check whether this is an expandable playlist
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio76621_track_types, R.array.Radio76621_track_files);
            // Expandable playlists keep the refresh item and are loaded asynchronously; the result
            // comes back through PlaylistManagerReceiver.
            if (this.playlistExpandable) {
                this.refreshPending = true;

                // Accept a saved playlist up to a day old unless track info is being shown
                long maxAge;
                // A max age of 0 accepts no saved playlist; otherwise 86400000 ms is 24 × 60 × 60
                // × 1000, so a file saved within the last day is used.
                if ((savedShowingTrackInfo) || (this.showingTrackInfo)) {
                    maxAge = 0;
                } else {
                    maxAge = 86400000L;
                }
                this.startPlaylistLoad(maxAge);
            }
            else {
                // A fixed playlist is built at once from the four resource arrays, with the saved
                // shuffle mode, repeat off, and this class's name as id, the same id
                // expandPlaylist uses.
                Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
                pb.name = "Radio76621/radio_playlist_404187_432666_76621";
                Playlist.PlaylistExpander tracksBuilder = pb.fromResources(this, R.array.Radio76621_track_files, R.array.Radio76621_track_titles,
                        R.array.Radio76621_track_descriptions, R.array.Radio76621_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = this.getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.id = this.getClass().getName();
                this.playlist = tracksBuilder.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            // While the manager is busy the flags normally come from the saved bundle; only a
            // fresh start recomputes them here.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio76621_track_types, R.array.Radio76621_track_files);
                this.refreshPending = this.playlistExpandable;
            }

            // Shows the spinner now, or defers it until the menu exists, when an expansion is
            // already running.
            if (Radio76621_PlaylistManager.isExpanding(this)) {
                this.updateRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize the content ad
        LinearLayout adLinearLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLinearLayout);

        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // Set initial colors to the defaults
        this.applyToolbarColors(-1);
    }

    /**
     * Builds the managed dialogs. The track info dialog keeps its inflated view in trackInfoView
     * for onPrepareDialog to fill, and both its OK and cancel clear showingTrackInfo so it is not
     * reopened after recreation. Cancelling the progress dialog cancels the running lookup and
     * removes the dialog, so the next show builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder;

        switch (id) {
            case Radio76621.DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(this.trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Radio76621.this.showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio76621.this.showingTrackInfo = false;
                    }
                });
                return builder.create();

            case Radio76621.DIALOG_GETTING_TRACK_INFO:
                ProgressDialog localProgressDialog = new ProgressDialog(this);
                localProgressDialog.setMessage(this.getString(R.string.getting_track_info));
                localProgressDialog.setIndeterminate(true);
                localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Radio76621.this.trackInfoTask != null) {
                            Radio76621.this.trackInfoTask.cancel(true);
                            Radio76621.this.trackInfoTask = null;
                            Radio76621.this.trackInfoItem = null;
                            Radio76621.this.removeDialog(Radio76621.DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return localProgressDialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Pins share as an always-visible action or removes it, and keeps the refresh item only for
     * expandable playlists. A spinner requested before the menu existed is started here, now that
     * refreshMenuItem is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = this.getMenuInflater();
        menuinflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareItem) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // Repeats the null check and setShowAsAction of the enclosing block, then sets the
                // share icon.
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshPending) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshProgress) {
                this.updateRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Hands the inflater and menu to the base activity's three-argument onCreateOptionsMenu,
        // passing false as its last argument.
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    /**
     * Loads the content ad into its layout again when the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Initialize the ad
        LinearLayout adLinearLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLinearLayout);
    }

    /**
     * Cancels any track info lookup and stops the blinker before the activity goes; the services
     * were already unbound in onStop, so only the audio service reference is dropped here.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;

        this.audioService = null;

        if (this.blinker != null) {
            this.blinker.stop();
        }

        super.onDestroy();
    }

    /**
     * Items handled here return true; the rest, including the shuffle items, which never set
     * isHandled, are also offered to the superclass, and false is returned only when it declines
     * as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;

        switch (item.getItemId()) {
            // Always shows the "no current track" toast, whatever is playing.
            case R.id.goto_current_track:
                isHandled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The repeat items change the mode only when a playlist exists and show no toast,
            // because the message passed is null.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    isHandled = true;
                    Playlist.RepeatMode repeatmode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatmode, null);
                }
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    isHandled = true;
                    Playlist.RepeatMode repeatmode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatmode, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    isHandled = true;
                    Playlist.RepeatMode repeatmode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatmode, null);
                }
                break;

            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shufflemode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shufflemode, null);
                break;

            case R.id.shuffle_mode_off:
                shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setPlaylistMode(shufflemode, null);
                break;

            // Saves the scroll position and playback state before asking the manager to rebuild
            // the playlist from its sources.
            case R.id.refresh:
                isHandled = true;
                this.savePlaylistState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                break;


            case R.id.stop:
                isHandled = true;
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;

            // Builds the share text from the service when it has a track, otherwise from the
            // playlist's current item. For example, now-playing text "Song A" and an item with a
            // shareable URI u give "listening to Song A" followed by a space and u.
            case R.id.share:
                isHandled = true;

                String status = "";

                if ((this.audioService != null) && (this.audioService.hasTrack())) {
                    String titleText = this.audioService.getNowPlayingText();
                    // Text equal to the "no track" string is left out, so only a real title is
                    // shared.
                    if ((titleText != null) && (titleText.length() > 0) &&
                            !titleText.equals(this.getString(R.string.no_track))) {
                        status = this.getString(R.string.listening_to, titleText);
                    }
                    AudioItem statusItem = this.audioService.getCurrentItem();
                    if ((statusItem != null) && statusItem.hasShareableUri()) {
                        if (status.length() > 0) {
                            status += " ";
                        }
                        status = status + statusItem.uri;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    status = this.getNowPlayingText(this.playlist.getCurrentItem());
                }

                // With nothing else to say, the station name is shared instead.
                if (status.length() == 0) {
                    status = this.getString(R.string.listening_to, StationNames.getName(this, this.accentColor));
                }

                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", status);
                this.startActivity(sendIntent);
                break;
        }
        if (!isHandled) {
            boolean superHandled = super.onOptionsItemSelected(item);
            if (superHandled) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Saves the list position and playback state whenever the activity leaves the foreground, so a
     * restart can scroll back.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save the position to scroll to if the activity is restarted
        this.savePlaylistState();

        this.retainingInstance = false;
    }

    /**
     * Runs every time a managed dialog is shown. For track info it fills the inflated view, hiding
     * each heading, line and text group whose field is null or empty; for the progress dialog it
     * starts the lookup for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case Radio76621.DIALOG_TRACK_INFO:
                // If the track info dialog is being re-created, populate the fields
                if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
                    // Fill in the title text view
                    TextView textView;
                    View headingView;
                    View lineView;

                    // A missing or empty title is replaced by the "track has no title" string, so
                    // the title row is never hidden.
                    textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String text;
                        if ((this.trackInfoTitle == null) || (this.trackInfoTitle.length() == 0)) {
                            text = this.getString(R.string.track_has_no_title);
                        } else {
                            text = this.trackInfoTitle;
                        }
                        textView.setText(text);
                    }

                    headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                    lineView = this.trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = this.trackInfoView.findViewById(R.id.album_heading);
                    lineView = this.trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = this.trackInfoView.findViewById(R.id.year_heading);
                    lineView = this.trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = this.trackInfoView.findViewById(R.id.description_heading);
                    lineView = this.trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog lays out; scrolling
                            // before layout would have no height to move within.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Radio76621.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Live streams query the stream for statistics unless the URI is the one that last
            // failed; other tracks read metadata from an asset or a local file. Each path clears
            // trackInfoItem and trackInfoTask when done.
            case Radio76621.DIALOG_GETTING_TRACK_INFO: {
                final AudioItem trackInfoItem = this.trackInfoItem;
                if (trackInfoItem != null) {
                    if (trackInfoItem.type.isLiveStream()) {
                        // A URI that matched lastBadHtml skips the network and shows only the
                        // item's own title and description.
                        if (this.isNewBadHtml(trackInfoItem.uri)) {
                            // Set the tag to the item
                            this.trackInfoItem = trackInfoItem;

                            StreamInfoTask.ResultListener streamInfoCallback = new StreamInfoTask.ResultListener() {
                                @Override
                                public void onResult(StreamInfo streamInfo) {
                                    // showTrackInfo posts the dialog switch onto the handler, so
                                    // it also works if this callback is not on the UI thread.
                                    Radio76621.this.showTrackInfo(trackInfoItem, streamInfo);
                                    Radio76621.this.trackInfoTask = null;
                                    Radio76621.this.trackInfoItem = null;
                                }

                                @Override
                                public void onError(String url, int errorCode) {
                                    // Only codes -3 and -1 keep the uri; any other code is ignored.
                                    if (errorCode == StreamInfoTask.ERROR_NO_SERVER || errorCode == StreamInfoTask.ERROR_NOT_STATS_PAGE) {
                                        Radio76621.this.lastBadHtml = url;
                                    }
                                }
                            };

                            StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoCallback);
                            this.trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(trackInfoItem.uri);

                            return;
                        }

                        // Show the info without going online
                        this.showTrackInfo(trackInfoItem, StreamInfo.empty());
                        return;
                    } else {
                        // Keep the item so the file is still known if the configuration changes
                        this.trackInfoItem = trackInfoItem;

                        // Get the metadata on a background thread
                        TrackInfoCallback fileInfoCallback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // The progress dialog is removed before the info dialog is shown,
                                // and the task fields are cleared so onSaveInstanceState does not
                                // record a lookup as still running.
                                Radio76621.this.removeDialog(Radio76621.DIALOG_GETTING_TRACK_INFO);
                                Radio76621.this.trackInfoTask = null;
                                Radio76621.this.trackInfoItem = null;
                                // Title and description come from the item; without track info,
                                // artist, album and year are blanked.
                                Radio76621.this.trackInfoTitle = trackInfoItem.title;
                                // Missing metadata becomes empty strings, which onPrepareDialog
                                // hides.
                                Radio76621.this.trackInfoArtist = (info != null) ? info.artist : "";
                                Radio76621.this.trackInfoAlbum = (info != null) ? info.album : "";
                                Radio76621.this.trackInfoYear = (info != null) ? info.year : "";
                                Radio76621.this.trackInfoShoutcast = "";
                                Radio76621.this.trackInfoDescription = trackInfoItem.description;
                                Radio76621.this.trackInfoScrollY = 0;
                                Radio76621.this.showingTrackInfo = true;
                                Radio76621.this.showDialog(Radio76621.DIALOG_TRACK_INFO);
                            }
                        };

                        if (trackInfoItem.isAsset()) {
                            MetadataLoader metadataLoader = new MetadataLoader(fileInfoCallback);
                            this.trackInfoTask = metadataLoader;

                            try {
                                // Get the metadata from a local asset file on a background thread
                                String fileName = trackInfoItem.uri;

                                // Asset files may sit in the playlist's folder; for example folder
                                // "music" and URI "a.mp3" open "music/a.mp3", while a null or
                                // empty folder opens the URI as is.
                                String folderName = (this.playlist != null) ? this.playlist.folder : null;
                                if (folderName != null && !"".equals(folderName)) {
                                    fileName = folderName + File.separator + fileName;
                                }

                                AssetFileDescriptor afd = this.getAssets().openFd(fileName);
                                metadataLoader.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.trackInfoItem = null;

                                // An error occurred which prevents showing the metadata
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Radio76621.this.showTrackInfo(trackInfoItem, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Get metadata from a local data file
                            FileInfoTask fileInfoTask = new FileInfoTask(fileInfoCallback);
                            this.trackInfoTask = fileInfoTask;
                            fileInfoTask.execute(trackInfoItem.uri);
                        }
                    }
                } else {
                    // With no item to look up, the progress dialog is removed on a later pass
                    // through the handler, after the current showDialog call has finished.
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Radio76621.this.removeDialog(Radio76621.DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu paramMenu)
    {
        return super.onPrepareOptionsMenu(paramMenu);
    }

    /**
     * The request code is the sound kind passed by setRingtoneOrSound, and permissionRequestType
     * holds the track index. On a grant the track is set as that kind; whatever the result or
     * code, the pending request is cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults)
    {
        switch(requestCode)
        {
            case 1:
                if ( (grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
                {
                    // Permission Granted
                    this.setMediaAsType(this.permissionRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ( (grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
                {
                    // Permission Granted
                    this.setMediaAsType(this.permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ( (grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
                {
                    // Permission Granted
                    this.setMediaAsType(this.permissionRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.permissionRequestCode = -1;
        this.permissionRequestType = -1;
        return;
    }

    /**
     * Only expandable playlists react: an EXPANDED status rebuilds the list again, a SAVED status
     * reloads the file if it is under a day old, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio76621_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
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

    /**
     * Marks that an instance is being kept across the configuration change, before the superclass
     * returns it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the track info state and refresh flags under the keys onCreate reads back. The scroll
     * position is taken from the live dialog view only while the dialog is showing; otherwise it
     * is not stored and reads back as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.refreshProgress);
        outState.putBoolean("NeedRefreshAction", this.refreshPending);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the playback and cache services, registers the receivers and refreshes the controls.
     * Binding is asynchronous, so the refresh at the end sees a service only if one is still
     * bound; otherwise onServiceConnected refreshes again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        /*
        Update the audio source type
         */
        this.streamMode = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // The bind intent carries a START action and player type 3; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent bindIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
            this.bindService(bindIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            // Register to receive audio state changes from the background audio service
            IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        // Register to receive status from the SetRingtoneService
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        // Register to receive status from the PlaylistManager
        if (this.playlistManagerReceiver == null) {
            // The playlist manager's result broadcasts, handled by PlaylistManagerReceiver; a load
            // or expand started before this point reports here.
            IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.Radio76621.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio76621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio76621.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio76621.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio76621.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        this.refreshPlaybackState();
    }

    /**
     * Undoes onStart in reverse: saves an expandable playlist unless the manager is already
     * saving, cancels the cache sync, unbinds both services, unregisters the receivers and stops
     * the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (this.playlistExpandable) {
            if (!Radio76621_PlaylistManager.isSaving(this)) {
                this.savePlaylist();
            }
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.bindRequested = false;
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

        // Clear references to views we no longer care about
        this.titleView = null;
        this.seekBar = null;

        this.stopRefreshProgress();
    }

    /**
     * A real swatch color, not -1, becomes the control strip background; the suggested text color
     * is then applied to the icons and texts.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultColor, int toolbarTextOptimalColor) {
        // Color the background using the primary swatch color
        if (defaultColor != -1)
        {
            this.toolbarColor = defaultColor;
            LinearLayout localLinearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (localLinearLayout != null) {
                localLinearLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(toolbarTextOptimalColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Inflates the main audio layout when the base activity asks for it.
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Save the list position and refresh state
     */
    private void savePlaylistState() {
        // Save the position to scroll to if the activity is restarted
        if (this.layoutManager != null) {
            // -1 means no row is fully visible, for example with an empty list, and is stored as 0
            // so the restore scrolls to the top.
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            // These preferences are private to this activity; refreshPlaylistAdapter reads
            // listIndex back. The playback state and current track are written only when a
            // playlist exists.
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        prefsEditor.putString("playerState", this.playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Shared store for the saved shuffle and repeat modes, kept apart from the per-activity list
     * position.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.dorvavia.Disco.Radio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than ageMillis. The
     * manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver starts an
     * expansion for the latter.
     */
    private void startPlaylistLoad(long ageMillis) {
        Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio76621.PlaylistManager.action.LOAD", null, this, Radio76621_PlaylistManager.class);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76621_playlist.json");
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);
        this.startService(intent);
    }

    /**
     * True only when the service is bound, this activity has a playlist and the service plays the
     * same one; all transport and broadcast handling keys off this.
     */
    private boolean isServicePlayingPlaylist() {
        return ((this.audioService != null)
                && (this.playlist != null)
                && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())));
    }

    /**
     * Clears the lookup state at once, then on the handler replaces the progress dialog with the
     * info dialog. A non-empty song title from the stream is appended after two line separators,
     * for example "Station" + NL + NL + "Song"; the stream statistics go to trackInfoShoutcast,
     * and artist, album and year are blanked.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio76621.this.removeDialog(Radio76621.DIALOG_GETTING_TRACK_INFO);
                    final String NL = System.getProperty("line.separator");

                    String shoutcast = "";
                    // Compared by reference, so only the very object StreamInfo.empty() returns
                    // counts as empty here.
                    if ((info != null) && (info != StreamInfo.empty())) {
                        if (info.getSongTitle().length() > 0) {
                            Radio76621.this.trackInfoTitle = item.title + NL + NL + info.getSongTitle();
                        } else {
                            Radio76621.this.trackInfoTitle = item.title;
                        }
                        // Status is online for any non-zero status value, followed by current and
                        // unique listeners, peak, maximum and bitrate, each on its own line.
                        shoutcast =
                                Radio76621.this.getString(info.status != 0
                                        ? R.string.metadata_status_online : R.string.metadata_status_offline) + NL +
                                        Radio76621.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + NL +
                                        Radio76621.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + NL +
                                        Radio76621.this.getString(R.string.metadata_max_listeners, info.maxListeners) + NL +
                                        Radio76621.this.getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        Radio76621.this.trackInfoTitle = item.title;
                    }

                    Radio76621.this.trackInfoShoutcast = shoutcast;
                    Radio76621.this.trackInfoArtist = "";
                    Radio76621.this.trackInfoAlbum = "";
                    Radio76621.this.trackInfoYear = "";
                    Radio76621.this.trackInfoDescription = item.description;
                    Radio76621.this.trackInfoScrollY = 0;
                    Radio76621.this.showingTrackInfo = true;
                    Radio76621.this.showDialog(Radio76621.DIALOG_TRACK_INFO);

                    Radio76621.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URI different from lastBadHtml; with lastBadHtml still null, every
     * non-null URI counts as new.
     */
    private boolean isNewBadHtml(String bad) {
        return (bad != null) && !bad.equals(this.lastBadHtml);
    }

    /**
     * Writing system settings needs a runtime grant only from Android M, API 23, on; earlier
     * versions allow it without asking.
     */
    private boolean canWriteSettings() {
        boolean rVal;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            rVal = Settings.System.canWrite(this);
        } else {
            rVal = true;
        }

        return rVal;
    }

    /**
     * Remembers the sound kind and track, then asks the user. OK opens the system write-settings
     * screen for this package with request code 50, which onActivityResult answers; cancel, back
     * or any other button clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        this.permissionRequestCode = type;
        this.permissionRequestType = trackIndex;
        String msg = this.getString(R.string.write_settings_permission_request);

        this.showConfirmDialog(msg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                i.setData(Uri.parse("package:com.dorvavia.Disco.Radio"));
                                startActivityForResult(i, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio76621.this.permissionRequestCode = -1;
                                Radio76621.this.permissionRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio76621.this.permissionRequestCode = -1;
                        Radio76621.this.permissionRequestType = -1;
                    }
                }
        );
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument;
     * dismissing the dialog calls the cancel listener instead.
     */
    private void showConfirmDialog(
            String msg,
            DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder ad = new AlertDialog.Builder(this);

        ad.setMessage(msg)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener);
        ad.create().show();
    }

    /**
     * Reports whether the device has a phone radio; with no telephony service available it assumes
     * one.
     */
    private boolean hasPhone() {
        TelephonyManager telMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr != null) {
            return telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    /**
     * Expands the refresh item's action view to show progress when the item exists; otherwise sets
     * refreshProgress so onCreateOptionsMenu starts it once the menu is built.
     */
    private void updateRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshProgress = false;
        } else {
            this.refreshProgress = true;
        }
    }

    /**
     * Collapses the progress view if the refresh item exists; in every case clears refreshProgress
     * so a later menu build does not start it again.
     */
    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
            this.refreshProgress = false;
        } else {
            this.refreshProgress = false;
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast is created once and its text
     * replaced.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    /**
     * Needs external storage write permission before setting a sound. Without it, either a
     * rationale dialog or a direct request is shown with the sound kind as request code, and the
     * method returns with the pending fields still set for onRequestPermissionsResult. With it,
     * the track is set right away and the fields are cleared.
     */
    private void setRingtoneOrSound(int type, int trackIndex)
    {
        /* type is the request code */
        this.permissionRequestCode = type;
        this.permissionRequestType = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously; the permission is requested
                // again if the user agrees.
                String msg = this.getString(R.string.file_save_permission_request);

                this.showConfirmDialog(msg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio76621.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Radio76621.this.permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Radio76621.this.permissionRequestCode = -1;
                                        Radio76621.this.permissionRequestType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio76621.this.permissionRequestCode = -1;
                                Radio76621.this.permissionRequestType = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            return;
        }

        // Maps the menu kind 1, 2 or 3 to the matching RingtoneManager type; any other value sets
        // nothing.
        switch (type) {
            case 1:
                this.setMediaAsType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                this.setMediaAsType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                this.setMediaAsType(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        this.permissionRequestCode = -1;
        this.permissionRequestType = -1;
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream and, for ringtones only, that the device has a phone; each
     * failure shows its own toast. The work itself is done by SetRingtoneService, which receives
     * the item, the playlist folder and the type.
     */
    private void setMediaAsType(int trackIndex, int type) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (this.playlist != null) {
                AudioItem item;

                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!this.hasPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A -1 argument takes the text color from the toolbar theme; if no theme resolves, the
     * previous toolbarColorValue stays. The accent color is derived from the same theme, and the
     * play, pause and stop icons and the title and time texts are tinted with toolbarColorValue.
     */
    private void applyToolbarColors(int newToolbarColor) {
        int toolbarTheme;

        if (newToolbarColor == -1) {
            // No color given: take it from the toolbar theme
            toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                newToolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.toolbarColorValue = newToolbarColor;
            }
        } else {
            this.toolbarColorValue = newToolbarColor;
        }

        // Get an accent color matching the toolbar theme
        this.toolbarAccentColor = this.toolbarColorValue;
        toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.toolbarColorValue);
        }

        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps each icon's shape and replaces its colors with the tint.
            imageView.setColorFilter(this.toolbarColorValue, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarColorValue, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.toolbarColorValue);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.toolbarColorValue);
        }

        imageView = (ImageView) this.findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarColorValue, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Syncs the controls with the service, but only when it is playing this playlist. The title is
     * fetched only when titleView is null, which happens after onStop or playTrack cleared it, and
     * the one-second progress updates are scheduled while the service is playing.
     */
    private void refreshPlaybackState() {
        /* Set the player view to the current state */
        if ((this.audioService != null) && this.isServicePlayingPlaylist()) {
            if (this.audioService.hasTrack()) {
                // Update the title view
                if (this.titleView == null) {
                    String currentTitle = this.audioService.getNowPlayingText();
                    this.setTrackTitle(currentTitle);
                }

                // Update the time view
                int position = this.audioService.getCurrentPosition();
                String positionText;
                // A position of -1 shows as "0:00".
                if (position != -1) {
                    positionText = TimeFormatter.format(position);
                } else {
                    positionText = "0:00";
                }
                this.setCurrentTimeText(positionText);

                if (this.audioService.isPlaying() && this.timeView != null) {
                    this.timeView.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                // Use initial values
                this.setCurrentTimeText("0:00");
            }

            this.setPlayPauseVisibility(this.audioService.isPlaying());
        }
    }

    /**
     * Builds "listening to" text around the title with album, artist and year in brackets,
     * followed by a shareable URI. For example title "Song", album "Best", no artist, year "1999"
     * gives "Song (Best, 1999)". With no title only the URI is used; a null item gives the bare
     * "listening to" string.
     */
    private String getNowPlayingText(AudioItem item) {
        String audioInfo = "";

        if (item != null) {
            // If the title is defined, set the now playing text
            if ((item.title != null) && (item.title.length() > 0)) {
                audioInfo = item.title;

                String album = item.album;
                String artist = item.artist;
                // Named composer but holds the item's year.
                String composer = item.year;

                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasComposer = ((composer != null) && (composer.length() > 0));

                if (hasAlbum || hasArtist || hasComposer) {
                    audioInfo += " (";

                    if (hasAlbum) {
                        audioInfo += album;

                        if (hasArtist) {
                            audioInfo += ", " + artist;
                        }

                        if (hasComposer) {
                            audioInfo += ", " + composer;
                        }
                    } else if (hasArtist) {
                        audioInfo += artist;

                        if (hasComposer) {
                            audioInfo += ", " + composer;
                        }
                    } else if (hasComposer) {
                        audioInfo += composer;
                    }

                    audioInfo += ")";
                }

                if (item.hasShareableUri()) {
                    if (audioInfo.length() > 0) {
                        audioInfo += " ";
                    }
                    audioInfo += item.uri;
                }
            } else {
                String filename = item.uri;
                if ((filename != null) && (filename.length() > 0)) {
                    audioInfo += item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, audioInfo);
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
     * listIndex and starts a cache sync if the cache is bound. Autoplay happens only when the
     * service is stopped, or is paused on another playlist, so a track paused in this list is not
     * restarted.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, com.dorvavia.Disco.Radio.R.layout.audio_list_row_radio76621));
        } else {
            AudioListAdapter listAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(this.playlist);
            }
        }

        // Restore the current position
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = 0;

            position = prefs.getInt("listIndex", position);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
        if (this.audioCacheService != null) {
            this.cacheSyncTask = new CacheSyncTask();
            this.cacheSyncTask.radio = this;
            this.cacheSyncTask.execute();
        }

        if ((this.playlist != null) && (this.audioService != null)) {
            if (this.autoPlayTrack >= 0) {
                boolean isSameAsService = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // For example autoPlayTrack 2 with the service stopped plays track 2; with the
                // service paused on this same playlist nothing plays. Either way the request is
                // consumed.
                if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() && !isSameAsService)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.autoPlayPending = false;
            } else if (this.autoPlayPending) {
                boolean isSameAsService = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() && !isSameAsService)) {
                    this.playTrack(0);
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Takes the saved shuffle mode first, then the playlist's, then the service's, and falls back
     * to SEQUENTIAL. A saved name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = this.getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            }
        }
        if (mode == null) {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Gives the manager a playlist shell with this activity's name, id and modes, plus the ids of
     * the four resource arrays to fill it from, and asks it to save once expanded. The result
     * arrives as PLAYLIST_EXPANDED or an ERROR broadcast; the spinner starts here and stops on
     * either.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio76621.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio76621_PlaylistManager.class);

        Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
        pb.name = "Radio76621/radio_playlist_404187_432666_76621";
        pb.source = Playlist.PlaylistSource.AUTOMATIC;
        pb.shuffleMode = this.getPlaylistMode();
        pb.repeatMode = Playlist.RepeatMode.OFF;
        pb.id = this.getClass().getName();
        Radio76621_PlaylistManager.setCurrentPlaylist(pb.build());

        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio76621_track_files);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio76621_track_titles);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio76621_track_descriptions);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio76621_track_types);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76621_playlist.json");
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateRefreshProgress();
    }

    /**
     * The manager saves its static current playlist, so that must be set before the SAVE intent is
     * sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio76621.PlaylistManager.action.SAVE", null, this, Radio76621_PlaylistManager.class);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76621_playlist.json");

	    /* Set the service playlist so it can be saved. */
        Radio76621_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the service's current track.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((this.audioService != null) && (newPlaylist != null)) {
            Playlist serviceList = this.audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureInitialized();
                // A service list equal to this activity's current one needs no index mapping; only
                // its playback state is copied.
                if (!serviceList.isEqualTo(this.playlist)) {
                    // A service playing some other playlist keeps it; this method then returns
                    // without handing over the new one.
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int serviceTrack = serviceList.getCurrentIndex();
                    if (serviceTrack == -1
                            || !AudioItem.areSame(serviceList.getItem(serviceTrack), this.audioService.getCurrentItem())) {
                        AudioItem serviceItem = this.audioService.getCurrentItem();
                        if (serviceItem != null) {
                            serviceTrack = newPlaylist.indexOf(serviceItem);
                            if (serviceTrack == -1) {
                                serviceTrack = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            serviceTrack = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(serviceTrack)) {
                        newPlaylist.setCurrentIndex(serviceTrack);
                    }
                }
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Stores the text in statusText even when no title view exists yet, so it can still be saved
     * and restored.
     */
    private void setTrackTitle(String title){
        this.statusText = title;

        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Applies the mode to the service and the playlist and saves it as REPEAT_MODE; the toast
     * appears only for a non-empty message, so the menu paths, which pass null, stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String toastMessage)
    {
        if (this.audioService != null)
        {
            this.audioService.setRepeatMode(repeatmode);
        }
        if (this.playlist != null)
        {
            this.playlist.repeatMode = repeatmode;
        }
        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatmode.name());
                prefsEditor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0))
        {
            this.showToast(toastMessage);
        }
    }

    /**
     * Sets the shuffle mode on this playlist and on the service's own playlist object, which may
     * be a different instance, then saves it as PLAYLIST_MODE for getPlaylistMode.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shufflemode, String toastMessage)
    {
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = shufflemode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null)
        {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shufflemode;
        }
        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shufflemode.name());
                prefsEditor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0))
        {
            this.showToast(toastMessage);
        }
    }

    /**
     * Looks the time view up once and caches it; nothing is shown if the layout has none.
     */
    private void setCurrentTimeText(String timeText) {
        if (this.timeView == null) {
            this.timeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.timeView != null) {
            this.timeView.setText(timeText);
        }
    }

    /**
     * Moves the local cursor first, then plays only if the adapter has an item at that index and
     * the service is bound. titleView is cleared so the next refresh fetches the new title; when
     * not yet bound, the play intent itself is used to bind.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter listAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (listAdapter != null) {
            item = listAdapter.getItem(trackIndex);
        }

        if (item != null && this.audioService != null) {
            // Start the service
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlayOnLoad(false);
            Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            localIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", trackIndex);
            this.startService(localIntent);
            this.titleView = null;

            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(localIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackState();
            }
        }
    }

    /**
     * Turns a RingtoneManager type into the text used in the error toasts; any other value throws
     * IllegalArgumentException.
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

        return this.getString(resId);
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        String eventName = "Radio" + "_event";
        return eventName.toLowerCase();
    }

    /**
     * On connecting, takes the service from the binder, refreshes the controls and starts blinking
     * if the service is paused on this playlist. A non-empty service playlist that is the same
     * playlist replaces this activity's own, keeping the service's progress; an empty or missing
     * one is replaced by this activity's playlist. Any pending autoplay runs last, once both sides
     * hold the same list.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            refreshPlaybackState();

            // Blink if paused
            if (audioService != null && isServicePlayingPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    // Use the service playlist if it is the same as the current one, otherwise hand ours to the service
                    Playlist newPlaylist = audioService.getPlaylist();
                    if ((newPlaylist != null) && (newPlaylist.size() != 0)) {
                        if (playlist.isSamePlaylist(newPlaylist)) {
                            playlist = newPlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlayOnLoad(false);
                            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.setPlaylist(newPlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlayOnLoad(false);
                    }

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

        // Only the bound flag is reset; audioService keeps its last value until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Once the cache service connects, it is pointed at its data files and a reconciliation pass
     * is started so the list shows up-to-date download states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.prefetch("Radio76621_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.radio = Radio76621.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clears the bound flag and pendingCallback; audioCacheService itself is left as it
            // was.
            pendingCallback = null;
        }
    };

    // Toggles the time view on and off while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                if (blinkVisible) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and time view once a second while playing
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio76621.this.progressRunnable, 1000L);
                    }
                    return;
                }
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeView.postDelayed(Radio76621.this.progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Reacts to playback service broadcasts only while the service plays this activity's playlist,
     * and updates the controls to match.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isServicePlayingPlaylist()) {
                return;
            }

            if ("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED".equals(action)) {
                // Update UI items based on the player state change
                String stateName = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.STATE");

                // Audio type isn't currently used
                int audioType = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold the name of a PlaybackState constant, or valueOf
                // throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // On stop the seek bar and time go back to zero, the play button returns,
                    // blinking stops with the time left visible, and a shown title is cleared
                    // unless it is the "no track" text.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayPauseVisibility(false);
                        if ((blinker != null) && (timeView != null)) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // Clear the URL from the title view
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackState();
                        setPlayPauseVisibility(true);
                        if ((blinker != null) && (timeView != null)) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // While preparing, the title is taken from the service and the pause button
                    // shows so the user can interrupt loading.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisibility(true);
                        if ((blinker != null) && (timeView != null)) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Paused:
                        setPlayPauseVisibility(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // After any state change the list is redrawn so the row states match the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED".equals(action)) {
                /* Update the position and progress of the SeekBar */
                int seekPos = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
                // With or without a seek bar the time text follows SEEK_POSITION, defaulting to 0
                // when the extra is absent.
                if (seekBar != null) {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                    seekPos = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT");

                // An empty title becomes the "no track" text. While stopped, a real title is
                // replaced by an empty one unless the title already shows "no track"; for example
                // status "Song A" plus a stopped service gives an empty title.
                if ((titleText == null) || (titleText.length() == 0)) {
                    titleText = getString(R.string.no_track);
                } else {
                    if ((audioService != null) &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            titleText = "";
                        }
                    }
                }

                setTrackTitle(titleText);
            } else if ("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dorvavia.Disco.Radio.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Turns playlist manager results into a new list: loaded and expanded playlists replace this
     * activity's playlist, a failed load starts an expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dorvavia.Disco.Radio.Radio76621.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided before the playlist is replaced: true when the service has no playlist
                // or plays this activity's old one, so the new list may be installed in the
                // service.
                boolean serviceHadPlaylist = false;
                if (audioService != null) {
                    Playlist playingPlaylist = audioService.getPlaylist();
                    if ((playingPlaylist == null) || playingPlaylist.isSamePlaylist(playlist)) {
                        serviceHadPlaylist = true;
                    }
                }

                // Set the current playlist from the playlist manager
                Playlist newPlaylist = Radio76621_PlaylistManager.getCurrentPlaylist();

                // Repeat mode is kept from the playlist being replaced (OFF when there is none),
                // and shuffle mode comes from getPlaylistMode, whatever the saved file held.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    savePlaylist();

                    if (serviceHadPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackState();
                    if (audioService != null) {
                        if (isServicePlayingPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.dorvavia.Disco.Radio.Radio76621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.dorvavia.Disco.Radio.Radio76621.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceHadPlaylist = false;
                if (audioService != null) {
                    Playlist playingPlaylist = audioService.getPlaylist();
                    if ((playingPlaylist == null) || playingPlaylist.isSamePlaylist(playlist)){
                        serviceHadPlaylist = true;
                    }
                }

                // Set the current playlist from the playlist manager
                Playlist newPlaylist = Radio76621_PlaylistManager.getCurrentPlaylist();

                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (serviceHadPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshProgress();
            } else if ("com.dorvavia.Disco.Radio.Radio76621.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				/* This broadcast doesn't contain any data */
            } else if ("com.dorvavia.Disco.Radio.Radio76621.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect, stopping the spinner; saving and loading
                // errors are left as they are. A STATUS value that matches no PlaylistStatus name
                // makes valueOf throw.
                String statusName = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status;
                    status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Matches the set and error broadcasts from SetRingtoneService without acting on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's records for every playlist item with the files on disk and
     * the service's playback state, off the UI thread. radio must be set before execute. It
     * returns whether any record changed, and onPostExecute then redraws the list; cancelling
     * stops the loop between items.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio76621 radio;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] voidArgs) {
            boolean changed = false;
            Playlist playlist = this.radio.playlist;
            AudioService audioService = this.radio.audioService;

            if ((playlist != null) &&
                    (this.radio.audioCacheService != null)) {
                // Checked once per pass; queued items are handed to the download queue only when
                // the network allows it.
                boolean download = NetworkState.isDownloadAllowed();
                boolean playlistIsAudioService = false;
                AudioItem serviceItem;

                // With a bound playback service the play states are reconciled too; without one
                // only the file checks run.
                if (audioService != null) {
                    playlistIsAudioService = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playlistIsAudioService) {
                        serviceItem = audioService.getCurrentItem();
                    } else {
                        // A service playing another playlist is represented by AudioItem.empty(),
                        // so its item is not compared with this playlist's items.
                        serviceItem = AudioItem.empty();
                    }

                    int n = playlist.size();
                    for (int i = 0; i < n && !this.isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean itemIsServiceItem = item.isSameAs(serviceItem);

                            if (this.radio.audioCacheService.contains(fromUri)) {
                                CacheItem cacheItem = this.radio.audioCacheService.getItem(fromUri);

                                // An item marked cached whose file is missing or has no file name
                                // loses the cached flag.
                                if (cacheItem.cached) {
                                    // Check that the file exists
                                    boolean fileExists = false;
                                    if ((this.radio.audioCacheService != null)
                                            && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        String toPath = this.radio.audioCacheService.getFilePath(cacheItem.fileName);
                                        File toFile = new File(toPath);
                                        fileExists = toFile.exists();
                                    }

                                    if (!fileExists) {
                                        this.radio.audioCacheService.setItemFlag(fromUri, false);
                                        changed = true;
                                    }
                                } else {
                                    // An item downloaded but not yet marked cached gets the flag
                                    // when its file exists, or is reset to NONE when it does not;
                                    // either way the list needs a redraw.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Check that the file exists
                                        boolean fileExists = false;
                                        if ((this.radio.audioCacheService != null)
                                                && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            String toPath = this.radio.audioCacheService.getFilePath(cacheItem.fileName);
                                            File toFile = new File(toPath);
                                            fileExists = toFile.exists();
                                        }

                                        boolean retain = fileExists;

                                        if (retain) {
                                            this.radio.audioCacheService.setItemFlag(fromUri, true);
                                        } else {
                                            this.radio.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued item is re-queued only if downloads are allowed and it
                                // is downloadable and not a live stream. An item left in PLAYING
                                // or STREAMING that the service is no longer playing is marked
                                // STOPPED.
                                if (download && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.radio.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!playlistIsAudioService || !itemIsServiceItem)) {
                                    this.radio.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current item is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused; other service states leave it as it
                            // is.
                            if (playlistIsAudioService && itemIsServiceItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        this.radio.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.radio.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    this.radio.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks run, with the same rules as
                    // above for cached and downloaded items.
                    int n = playlist.size();
                    for (int i = 0; i < n && !this.isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (this.radio.audioCacheService.contains(fromUri)) {
                                CacheItem cacheItem = this.radio.audioCacheService.getItem(fromUri);
                                if (cacheItem.cached) {
                                    // Check that the file exists
                                    boolean fileExists = false;
                                    if ((this.radio.audioCacheService != null)
                                            && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        String toPath = this.radio.audioCacheService.getFilePath(cacheItem.fileName);
                                        File toFile = new File(toPath);
                                        fileExists = toFile.exists();
                                    }

                                    if (!fileExists) {
                                        this.radio.audioCacheService.setItemFlag(fromUri, false);
                                        changed = true;
                                    }
                                } else {
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                        // Check that the file exists
                                        boolean fileExists = false;
                                        if ((this.radio.audioCacheService != null)
                                                && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            String toPath = this.radio.audioCacheService.getFilePath(cacheItem.fileName);
                                            File toFile = new File(toPath);
                                            fileExists = toFile.exists();
                                        }

                                        boolean retain = fileExists;

                                        if (retain) {
                                            this.radio.audioCacheService.setItemFlag(fromUri, true);
                                        } else {
                                            this.radio.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }

            } else if (this.radio.playlist != null) {
                AudioCacheService audioCacheService = this.radio.audioCacheService;
            }
            // Wrapped in a Boolean because the raw AsyncTask passes an Object to onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object paramObject) {
            boolean changed = ((Boolean)paramObject).booleanValue();
            if (this.isCancelled() || !changed) {
                return;
            }
            if (this.radio.recyclerView != null) {
                RecyclerView.Adapter adapter = this.radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The pause button shows only when the argument is true and the service plays this playlist;
     * otherwise play shows. For example, true while the service plays another playlist still shows
     * play.
     */
    private void setPlayPauseVisibility(boolean playing) {
        boolean isPlaying = playing && this.isServicePlayingPlaylist();

        // Show only the pause button when playing
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

}
