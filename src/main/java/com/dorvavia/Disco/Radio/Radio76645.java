/*
 * Runs one radio playlist screen. It builds the track list from resource arrays, or has
 * Radio76645_PlaylistManager load or expand it, and shows it in a RecyclerView whose row taps and
 * context entries become play, pause, stop, download and info actions. Playback commands go to
 * AudioService as startService intents, and the results come back as local broadcasts that
 * AudioServiceReceiver turns into title, time and button changes. The screen and the service can
 * each hold a Playlist, and isSamePlaylist decides whether a click or a broadcast applies;
 * onServiceConnected and adoptPlaylist hand lists across so both sides end up with one instance.
 * Bindings to AudioService and AudioCacheService and the three receivers exist only between
 * onStart and onStop. The track info flow runs from a context entry to dialog 3, then a background
 * task, then dialog 2, and its fields are saved so the dialog survives recreation.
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
 * Screen for one radio playlist, with a track list, play, pause and stop controls, a track info
 * dialog, and context actions for sounds, sharing and caching. Playback runs in AudioService,
 * reached through a binding made in onStart and released in onStop and through intents sent with
 * startService. Status comes back as local broadcasts.
 */
public class Radio76645 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Obtained in onCreate, before onStart registers the three receivers on it and before onStop
     * unregisters them, so onCreate must run first.
     */
    private LocalBroadcastManager localBroadcaster;
    /**
     * Null means not registered. onStart registers only when this is null, and onStop sets it back
     * to null after unregistering, so one start never registers twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Follows the same null-means-unregistered rule as audioServiceReceiver, and delivers the
     * LOAD, EXPAND and SAVE results that replace the playlist shown on screen.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService, and
     * removed in onStop like the other two receivers.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Set true only in onServiceConnected, and cleared on disconnect or in onStop. onStop unbinds
     * only when it is true, and playTrack binds again when it is false.
     */
    private boolean serviceBound = false;
    /**
     * True from bindService until onStop unbinds, so onStart does not bind twice while a
     * connection is pending.
     */
    private boolean serviceStarting = false;
    /**
     * Guards both the cache bind in onStart and the unbind in onStop, so each start binds the
     * cache service at most once.
     */
    private boolean cacheBound;
    /**
     * Taken from the binder in onServiceConnected. Most control paths test this reference, not
     * serviceBound, before building intents, since the intents get their action strings and target
     * class from it.
     */
    private AudioService audioService;
    /**
     * Set when the cache connection completes. Download, enqueue and delete actions call it
     * directly when it is non-null, and otherwise start AudioCacheService with an equivalent
     * intent.
     */
    private AudioCacheService audioCacheService;
    private CacheSession cacheNotifier;
    /**
     * The latest sync run. The cache connection and refreshPlaylistView each store a newly started
     * task here, and onStop cancels whichever is stored.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated only when dialog 2 is first created, so it is null until then; onPrepareDialog and
     * onSaveInstanceState both check it before looking up the title, section and scroll views.
     */
    private View trackInfoView;
    /**
     * Created together with the activity, so blocks posted to it run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * -1 means not chosen yet. onCreate picks a value once, and it is later passed to
     * StationNames.getName.
     */
    int accentColor = -1;
    /**
     * Looked up lazily by setTrackTitleText. refreshPlaybackUi writes the service's title only
     * while this is null, so clearing it in onStop and playTrack makes the next refresh write the
     * title.
     */
    private TextView trackTitleView;
    /**
     * Looked up lazily by setCurrentTimeText. It is also the view the progress loop posts on when
     * no seek bar is known, and the view the blinker hides and shows.
     */
    private TextView currentTimeView;
    /**
     * Looked up only in the Stopped branch of AudioServiceReceiver and cleared in onStop. While it
     * is null, positions update only the time text.
     */
    private SeekBar seekBar;
    /**
     * Looked up in onCreate and, if still null, again in updateControlButtons. Play and pause are
     * shown or hidden as a pair.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Used without null checks in onClick, playTrack, onContextItemSelected and the receiver, so
     * onCreate must have set it before any of these run.
     */
    protected RecyclerView recyclerView;
    /**
     * Lets savePlaylistPosition read the first fully visible row and refreshPlaylistView scroll
     * back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown on screen. onServiceConnected may swap in the service's instance, and the
     * manager receiver swaps in loaded or expanded lists, so no other code should keep an older
     * reference to it.
     */
    private Playlist playlist;
    /**
     * Mirrors the title text. A stop blanks the title unless this equals the no_track string, and
     * it is saved under StatusText so the title reappears after recreation.
     */
    private String statusText;
    /**
     * True when the resource arrays describe a list that the playlist manager must expand. It
     * decides whether onCreate loads through the manager, whether onStop saves the JSON file and
     * whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * -1 in both means no sound request is waiting. Together they carry a request across the
     * permission dialogs and the settings screen.
     */
    private int permissionRequestType = -1;
    private int permissionRequestIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart. The intents built in this class always carry
     * player type 3.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Together with notificationAllowed and alarmAllowed, gates both the sound entries added in
     * onCreateItemContextMenu and the handlers for groups 1 to 3 in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Gates the per-row share entry and its handler, group 4.
     */
    private boolean shareAllowed = true;
    /**
     * Read in onCreateOptionsMenu to keep the share item in the toolbar or remove it.
     */
    private boolean showShareAction = true;
    /**
     * Created by the first showToast call and reused afterwards, so one message is replaced rather
     * than queued.
     */
    private Toast toast = null;
    /**
     * The color applied to the play, pause and stop icons and to the title and time text.
     * applyToolbarColors overwrites it from the theme or from a swatch color.
     */
    private int defaultToolbarColor = 0xDFFFFFFF;
    /**
     * Set in applyToolbarColors from the toolbar theme's accent color, with defaultToolbarColor as
     * the fallback.
     */
    private int toolbarTint = 0xDFFFFFFF;
    /**
     * Holds the swatch background color once onToolbarSwatchReady delivers one that is not -1, and
     * is painted onto the music controls.
     */
    private int toolbarColor;
    /**
     * Rotation of the default display, read once in onCreate; it stays -1 if no display is
     * returned.
     */
    private int displayRotation = -1;
    /**
     * Set true by onRetainCustomNonConfigurationInstance and reset to false by every onPause.
     */
    private boolean retainingInstance;
    /**
     * True while dialog 2 is meant to be visible. It is saved and restored, it gates filling the
     * dialog in onPrepareDialog, and in onCreate it forces a max age of 0 when the list is loaded.
     */
    boolean showingTrackInfo;

    private static boolean initialized = true;

    /**
     * Asks for track 0 to be played once both a list and the service exist; onServiceConnected and
     * refreshPlaylistView each consume it and reset it to false.
     */
    private boolean autoPlayPending;

    /**
     * Set only when refreshNeeded makes onCreateOptionsMenu keep the refresh item. While it is
     * null, showRefreshIndicator records a pending start instead of expanding anything.
     */
    private MenuItem refreshMenuItem;
    /**
     * Saved under StartProgressWhenActionReady, so a refresh that was running when the screen was
     * recreated shows its indicator again once the menu is rebuilt.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps the refresh item. It is true for expandable lists and
     * is saved under NeedRefreshAction.
     */
    private boolean refreshNeeded;

    /**
     * One helper is shared by all instances; isParentReachable asks it whether the parent screen
     * can be reached, with the material style name.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    /**
     * -1 means no explicit autoplay. It is set from the AutoPlayTrack extra and cleared once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs when the binding made in onStart or playTrack completes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cast assumes the binder is a ServiceBinder whose serviceRef holds an
            // AudioService; the null checks below allow for get() returning null.
            Radio76645.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Radio76645.this.serviceBound = true;
            // Runs before the hand-over below, so at this point it updates the controls only if
            // the service already held this same list from an earlier bind.
            Radio76645.this.refreshPlaybackUi();
            // A paused service starts the blinker that toggles the time display.
            if (Radio76645.this.audioService != null && Radio76645.this.isPlayingThisPlaylist() && Radio76645.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (Radio76645.this.blinker != null) {
                    Radio76645.this.blinker.start();
                }
            }

            // If the service already holds this same playlist, the screen adopts the service's
            // instance so both share one current index and state. If the service holds nothing, it
            // gets this screen's list. A service holding a different non-empty list is left alone.
            if (Radio76645.this.playlist != null && Radio76645.this.audioService != null) {
                Playlist oldList = Radio76645.this.audioService.getPlaylist();
                if (oldList != null && oldList.size() != 0) {
                    if (Radio76645.this.playlist.isSamePlaylist(oldList)) {
                        Radio76645.this.playlist = oldList;
                        // Player type 3 matches the PLAYER_TYPE extra that every intent from this
                        // screen carries.
                        Radio76645.this.audioService.playerType = 3;
                        // Autoplay on load is switched off here, so the only playback started by
                        // this bind comes from the explicit playTrack calls below.
                        Radio76645.this.audioService.setAutoPlayOnLoad(false);
                        AudioListAdapter adapter = (AudioListAdapter) Radio76645.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldList);
                        }
                    }
                } else {
                    // The service held no list or an empty one, so it takes this screen's list;
                    // the screen keeps the same instance, and both then share one current index.
                    Radio76645.this.audioService.setPlaylist(Radio76645.this.playlist);
                    Radio76645.this.audioService.playerType = 3;
                    Radio76645.this.audioService.setAutoPlayOnLoad(false);
                }

                // An explicit AutoPlayTrack from the launch intent wins over the generic autoplay
                // of track 0. Both are cleared so a later rebind after onStop and onStart does not
                // start playback again.
                if (Radio76645.this.autoPlayTrack >= 0) {
                    Radio76645.this.playTrack(Radio76645.this.autoPlayTrack);
                    Radio76645.this.autoPlayTrack = -1;
                    Radio76645.this.autoPlayPending = false;
                    return;
                }
                if (Radio76645.this.autoPlayPending) {
                    Radio76645.this.playTrack(0);
                    Radio76645.this.autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its old reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Radio76645.this.serviceBound = false;
        }
    };
    /**
     * On connect, the cache service is given its current file and a file to prefetch.
     * cacheNotifier is dropped on disconnect.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Radio76645.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Radio76645.this.cacheBound = true;
            Radio76645.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Radio76645.this.audioCacheService.prefetch("Radio76645_cache.dat");
            // The sync task starts only now because doInBackground reads audioCacheService, which
            // has just been set; before this point the task would skip the whole pass.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio76645.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // audioCacheService keeps its last reference here, so the paths that call it directly
            // can still reach it after a disconnect.
            Radio76645.this.cacheBound = false;
            Radio76645.this.cacheNotifier = null;
        }
    };

    /**
     * Each run applies timeVisible and then flips it. Since it starts false, the first run sets
     * INVISIBLE (4) and the next sets VISIBLE (0).
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio76645.this.currentTimeView != null) {
                Radio76645.this.currentTimeView.setVisibility(Radio76645.this.timeVisible ? 0 : 4);
                Radio76645.this.timeVisible = !Radio76645.this.timeVisible;
            }
        }
    });
    /**
     * Starts false, so the first blink hides the time. onStop and the Preparing, Stopped and
     * Playing states stop the blinker and force the view visible again, whatever this flag holds.
     */
    private boolean timeVisible = false;
    /**
     * Vertical offset of the scroll view inside dialog 2. It is reset to 0 whenever a new set of
     * info is shown and is captured in onSaveInstanceState only while the dialog is up.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are the content of dialog 2. They are filled before showDialog(2),
     * read in onPrepareDialog and saved under matching keys, so the dialog can be rebuilt after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. Non-null means dialog 3 is in progress; it is saved
     * under GettingTrackInfo.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata or stream-info fetch, or null. Cancelling dialog 3 or destroying the
     * screen cancels it, and the result paths set it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The URL for which stream info is skipped, as checked by isNewHtml. It is saved under the key
     * LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Reschedules itself every 1000 ms only while the service reports playing, so it stops on its
     * own after a pause or stop. It posts on the seek bar when one is known, otherwise on the time
     * view. A position of -1 means none and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio76645.this.audioService != null) {
                int pos;
                if (Radio76645.this.seekBar != null) {
                    pos = Radio76645.this.audioService.getCurrentPosition();
                    if (pos != -1) {
                        Radio76645.this.seekBar.setProgress(pos);
                        Radio76645.this.setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        Radio76645.this.seekBar.setProgress(pos);
                        Radio76645.this.setCurrentTimeText("0:00");
                    }

                    if (Radio76645.this.audioService.isPlaying()) {
                        Radio76645.this.seekBar.postDelayed(Radio76645.this.progressUpdater, 1000L);
                    }
                    return;
                }

                pos = Radio76645.this.audioService.getCurrentPosition();
                if (pos != -1) {
                    Radio76645.this.setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    Radio76645.this.setCurrentTimeText("0:00");
                }

                if (Radio76645.this.audioService.isPlaying()) {
                    Radio76645.this.currentTimeView.postDelayed(Radio76645.this.progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the screens treated as parents, taken from the activity_000_classes resource
        // array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio76645_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label returned to the base activity for its analytics reporting.
        return "Radio";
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
    protected boolean isParentReachable() {
        // Delegates to the shared helper with this activity and the material style name.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * This is the return from the system write-settings screen, opened with request code 50 in
     * requestWriteSettingsPermission. If the permission is now held, the waiting sound request
     * moves on to the storage permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestType != -1 && this.permissionRequestIndex != -1) {
                    // The permission is held now, so the waiting request moves on to the storage
                    // step. applySoundWithPermission records the request again and clears it once
                    // it saves, or leaves it for onRequestPermissionsResult if it has to ask.
                    this.applySoundWithPermission(this.permissionRequestType, this.permissionRequestIndex);
                }
            } else {
                this.permissionRequestType = -1;
                this.permissionRequestIndex = -1;
            }
        }

        // The base class still sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play, pause and stop do nothing until the service is bound.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The service always gets this screen's list before PLAY, and starts at its
                    // current index, or at 0 when there is no list.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    // The action string and the class both come from the bound service, so the
                    // command reaches the same service this screen is bound to.
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
                    // Sent as a start command rather than a direct call, so the service is started
                    // as well as bound and keeps playing after this screen unbinds in onStop.
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    // Pause and stop only send commands; the buttons change when the matching
                    // STATE_CHANGED broadcast comes back to AudioServiceReceiver.
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else {
                // When the service plays this list, it moves tracks itself. Otherwise only this
                // list's cursor moves and the rows are redrawn, with nothing played.
                if (id == R.id.prev) {
                    if (this.isPlayingThisPlaylist()) {
                        this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                        return;
                    }

                    if (this.playlist != null) {
                        // Only the list's cursor moves here; notifyDataSetChanged redraws every
                        // row so the row indicators follow the new index.
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }

                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (this.isPlayingThisPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    }

                    if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }

                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    // Any mode other than SEQUENTIAL counts as on, so the next tap sets
                    // SEQUENTIAL. Both modes are stored under PLAYLIST_MODE by setShuffleMode.
                    if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        return;
                    }

                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // Without a list the mode counts as OFF, so the first tap asks for ONE_TRACK.
                    Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                    // Each tap moves one step around OFF, ONE_TRACK, ALL_TRACKS and back to OFF;
                    // setRepeatMode applies the step to the service and the list, persists it and
                    // shows the toast.
                    switch (repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * The item id is the playlist index and the group id is the action, as added in
     * onCreateItemContextMenu; group 6 is track info. Whenever the id is not -1, the event counts
     * as handled, even when the action found nothing to do.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Rows added by onCreateItemContextMenu carry their position as the item id, and positions
        // are never negative, so -1 marks an item that did not come from a row and goes to the
        // base class.
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                // intent stays null unless the share branch builds one, and progressReset records
                // whether case 18 changed anything worth redrawing.
                Intent intent = null;
                boolean progressReset = false;
                // break menuGroups leaves both switches and reaches the final return true without
                // the analytics calls; a plain break in the inner switch runs those calls before
                // returning true.
                menuGroups:
                switch (groupId) {
                    // Groups 1 to 3 set a ringtone, notification or alarm sound. Each needs
                    // write-settings access first and then storage access, so the request is
                    // recorded and resumed after each prompt.
                    case 1:
                        if (this.ringtoneAllowed) {
                            if (this.canWriteSettings()) {
                                this.applySoundWithPermission(1, index);
                                return true;
                            }
                            this.requestWriteSettingsPermission(1, index);
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationAllowed) {
                            if (this.canWriteSettings()) {
                                this.applySoundWithPermission(2, index);
                                return true;
                            }
                            this.requestWriteSettingsPermission(2, index);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmAllowed) {
                            if (this.canWriteSettings()) {
                                this.applySoundWithPermission(3, index);
                                return true;
                            }
                            this.requestWriteSettingsPermission(3, index);
                            return true;
                        }
                        break;
                    // The share text falls back to the station name when the description is empty.
                    case 4:
                        if (this.shareAllowed) {
                            if (this.playlist != null) {
                                // A null item or a missing list only shows an error toast, and the
                                // event still counts as handled.
                                AudioItem selected = this.playlist.getItem(index);
                                if (selected != null) {
                                    String description = this.describeNowPlaying(selected);
                                    String extraText = description.length() == 0
                                            ? this.getString(R.string.listening_to, StationNames.getName(this, this.accentColor))
                                            : description;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", extraText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (intent != null) {
                                this.startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(index);
                                    // Only cacheable, non-live items can be downloaded.
                                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                        // A fresh request code per PendingIntent keeps each one
                                        // distinct. With flags 0, getService returns any existing
                                        // PendingIntent for an equal intent and request code, and
                                        // that one would still carry the earlier track's extras.
                                        int requestCode = IdGenerator.next();
                                        // The list is captured now so its id goes into the play
                                        // intent that the cache service fires after the download.
                                        Playlist currentList = this.playlist;
                                        String title = selected.title;
                                        Intent playIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", index);
                                        playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
                                        if (currentList != null) {
                                            playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_ID", currentList.id);
                                        }

                                        playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio76645_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TITLE", title);
                                        }

                                        // The play intent also carries a PendingIntent that
                                        // reloads the saved playlist file, again with its own
                                        // request code.
                                        Intent loadIntent = Radio76645_PlaylistManager.createLoadIntent(this, "Radio76645_playlist.json");
                                        playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent playPending = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (playPending != null) {
                                            // A bound cache service is called directly. Otherwise
                                            // a DOWNLOAD intent starts the service with the same
                                            // autoplay PendingIntent.
                                            if (this.audioCacheService != null) {
                                                this.audioCacheService.download(selected.uri, false, true, playPending);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", selected.uri);
                                            downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT", playPending);
                                            this.startService(downloadIntent);
                                            break;
                                        }

                                        // getService gave no PendingIntent, so nothing is
                                        // downloaded and only an error toast appears.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break menuGroups;
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(index);
                                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                        if (this.audioCacheService != null) {
                                            // Case 12 queues a download without any play intent;
                                            // the intent form below sends AUTOPLAY false for the
                                            // same effect.
                                            this.audioCacheService.enqueueDownload(selected.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", selected.uri);
                                        downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false);
                                        this.startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            case 13:
                                // Cancelling needs a bound cache service; unlike download and
                                // delete, there is no intent fallback, so without one the event
                                // ends with no effect.
                                if (this.playlist != null && this.audioCacheService != null) {
                                    AudioItem selected = this.playlist.getItem(index);
                                    if (selected != null) {
                                        this.audioCacheService.cancelDownload(selected.uri);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            // Groups 14 and 15 both play the track.
                            case 14:
                            case 15:
                                // playTrack moves the list's cursor even if the service is not
                                // available, and sends PLAY only when the adapter has an item at
                                // index.
                                this.playTrack(index);
                                break;
                            case 16:
                                // Pause and stop apply only when the service holds this list and
                                // the index is playable. Play-when-ready is cleared before the
                                // action is sent.
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlayOnLoad(false);
                                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break menuGroups;
                            case 17:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlayOnLoad(false);
                                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break menuGroups;
                            // Resets the stored progress to 0. Playback is reset too when the
                            // service holds this list; otherwise only the cache entry changes, and
                            // only if the cache service is bound. The rows are redrawn only when
                            // something changed.
                            case 18:
                                if (this.audioService != null && this.playlist != null) {
                                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                                        this.audioService.playerType = 3;
                                        this.audioService.setAutoPlayOnLoad(false);
                                        // Case 18 calls replay on the service directly rather than
                                        // through an intent, then zeroes the item's stored
                                        // progress in the cache service as well.
                                        this.audioService.replay();
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.setItemProgress(this.playlist.getUri(index), 0);
                                        }
                                        progressReset = true;
                                    } else if (this.audioCacheService != null) {
                                        this.audioCacheService.setItemProgress(this.playlist.getUri(index), 0);
                                        progressReset = true;
                                    }

                                    if (progressReset) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menuGroups;
                            // Delete goes straight to a bound cache service, or otherwise as a
                            // DELETE intent.
                            case 19:
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(index);
                                    if (selected != null) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.deleteItem(selected.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", selected.uri);
                                        this.startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            default:
                                // Unknown groups go to the base class, whose return value decides
                                // whether the event is handled.
                                return super.onContextItemSelected(item);
                        }
                        getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                }
            } else if (this.playlist != null) {
                // For track info the item is stored before showDialog(3), because onPrepareDialog
                // reads pendingTrackItem to choose which fetch to start.
                AudioItem selected = this.playlist.getItem(index);
                if (selected != null) {
                    selected.type.isLiveStream();
                    this.pendingTrackItem = selected;
                    // showDialog(3) runs onPrepareDialog(3), which starts the fetch that later
                    // replaces this progress dialog with dialog 2.
                    this.showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcaster must exist before onStart registers receivers on it.
        this.localBroadcaster = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio76645_activity_title);
        // The radio_controls layout is inflated into the music_controls stub, and the stub is
        // hidden if inflation returns nothing.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the ids from radio_controls.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up once and wired to onClick; updateControlButtons reuses the
        // cached references.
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

        // audio_main must contain R.id.recycler, since recyclerView is used without null checks
        // afterwards.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // A fixed size tells RecyclerView that changes to the adapter's content never resize the
        // RecyclerView itself.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // accentColor is chosen once per instance from StationNames' default index, and later
        // selects the station name used in share text.
        if (this.accentColor == -1) {
            this.accentColor = StationNames.getDefaultIndex(this);
        }

        boolean restoringTrackInfo;
        // Restores the track info dialog state. A pending fetch counts as showing, which affects
        // the max age below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            // The skip URL survives recreation, so a stream whose info query failed is not queried
            // again by the new instance.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is shown at once, before any service binding completes.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitleText(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = this.getIntent();
        if (intent != null && savedInstanceState == null) {
            // Read only on a fresh launch, with no saved state, so recreating the screen does not
            // pick up the same autoplay request a second time.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // While the playlist manager is loading or expanding, its broadcast will deliver the list,
        // so nothing is started here.
        if (!Radio76645_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decided from the track type and file resource arrays.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio76645_track_types, R.array.Radio76645_track_files);
            // Expandable lists come from the saved JSON file through the manager and are accepted
            // if at most 86400000 ms (24 × 60 × 60 × 1000) old. While track info is shown or being
            // restored, a max age of 0 is passed instead. Other lists are built here from the
            // resource arrays.
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The name and id here are the same values refreshPlaylist builds, the id being
                // this class's name, so both ways of making the list give it the same identity.
                expander.name = "Radio76645/radio_playlist_404187_432666_76645";
                Playlist.PlaylistExpander withResources = expander.fromResources(this, R.array.Radio76645_track_files, R.array.Radio76645_track_titles, R.array.Radio76645_track_descriptions, R.array.Radio76645_track_types);
                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle comes from the saved PLAYLIST_MODE choice, or from getPlaylistMode's
                // fallbacks; repeat always starts OFF for a list built here.
                withResources.shuffleMode = this.getPlaylistMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.id = this.getClass().getName();
                this.playlist = withResources.build();
                // Creates the adapter with the new list and scrolls to the saved row.
                this.refreshPlaylistView();
            }
        } else {
            // After a fresh start the flags are recomputed; after recreation the restored values
            // stand.
            if (savedInstanceState == null) {
                // Chained assignment: refreshNeeded and playlistExpandable both get the same
                // result.
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio76645_track_types, R.array.Radio76645_track_files);
            }

            if (Radio76645_PlaylistManager.isExpanding(this)) {
                // The menu does not exist yet during onCreate, so showRefreshIndicator only
                // records a pending start, which onCreateOptionsMenu carries out.
                this.showRefreshIndicator();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Stored in displayRotation; if getDefaultDisplay returns null the field stays -1.
            this.displayRotation = display.getRotation();
        }

        // -1 asks for the toolbar color from the theme.
        this.applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows track info, and dialog 3 is a cancellable progress dialog shown while the
     * info is fetched. The info view is kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Inflated without a parent and kept in trackInfoView; the dialog uses it as its
                // content view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Closing by button or by cancel clears showingTrackInfo, so the dialog is
                        // not saved as showing.
                        Radio76645.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio76645.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                // Indeterminate, since the fetch reports no progress of its own.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog. With no task running,
                        // the dialog is only cancelled.
                        if (Radio76645.this.trackInfoTask != null) {
                            // true allows the fetch thread to be interrupted, not just flagged as
                            // cancelled.
                            Radio76645.this.trackInfoTask.cancel(true);
                            Radio76645.this.trackInfoTask = null;
                            Radio76645.this.pendingTrackItem = null;
                            // removeDialog discards the cached dialog, so the next showDialog(3)
                            // builds a fresh one and runs onPrepareDialog again.
                            Radio76645.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share action is always shown in the bar (2 is SHOW_AS_ACTION_ALWAYS) or removed. The
     * refresh item exists only when refreshNeeded is set, and a refresh started before the menu
     * existed starts its indicator here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Removing the item keeps it out of both the toolbar and the overflow menu.
            menu.removeItem(R.id.share);
        }

        if (this.refreshNeeded) {
            // Kept so that showRefreshIndicator and hideRefreshIndicator can expand and collapse
            // this item later.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshIndicator();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * cancel(true) also interrupts the fetch thread. The service binding itself was already
     * released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        // Only the reference is dropped; no stop command is sent, so a service started by a PLAY
        // intent keeps playing.
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This screen has no current-track navigation; the item only shows a toast and
                // counts as handled.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, since
                // refreshPlaylistView scrolls back to it.
                this.savePlaylistPosition();
                this.refreshPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat items are handled only when a list exists; otherwise handled is false
                // and super gets the item.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                // Prefers the service's loaded track: its title unless that is the no-track text,
                // plus the URL for streams. Otherwise the list's current item is described. For
                // example, a stream titled Song gives the listening_to text for Song, a space, and
                // then the URL.
                String body = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        body = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = this.audioService.getCurrentItem();
                    if (current != null && current.hasShareableUri()) {
                        if (body.length() > 0) {
                            body = body + " ";
                        }
                        body = body + current.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // An index of -1 means no current item, and the station-name fallback below is
                    // used.
                    body = this.describeNowPlaying(this.playlist.getCurrentItem());
                }

                // Example: with no service track and no current index, body stays empty and the
                // text becomes listening_to with the station name chosen by accentColor.
                String sBody = body.length() == 0
                        ? this.getString(R.string.listening_to, StationNames.getName(this, this.accentColor))
                        : body;
                Intent share = new Intent("android.intent.action.SEND");
                share.setType("text/plain");
                share.putExtra("android.intent.extra.TEXT", sBody);
                this.startActivity(share);
                handled = true;
                break;
            // handled stays false, so the item is also passed to super.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    // Stop counts as handled even when no service is bound and nothing is sent.
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled ? handled : super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and playback state on every pause. retainingInstance stays false
     * until the next configuration change sets it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistPosition();
        this.retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For dialog 2 it fills the info view. Each optional section is
     * shown only when its value is non-empty; otherwise its heading, rule and text are set to GONE
     * (8). For dialog 3 it starts the fetch that ends in dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Needs both the flag and the inflated view. Otherwise dialog 2 is shown with whatever
            // it held from the last fill.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A null or empty title shows the track_has_no_title text instead.
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle
                            : this.getString(R.string.track_has_no_title));
                }

                // The artist, album, year, Shoutcast and description sections all follow one
                // pattern; only the description section also restores the saved scroll offset.
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved scroll offset is applied after the new text has
                            // been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio76645.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // If pendingTrackItem is null there is nothing to fetch, and the error runnable at the
            // end of this branch removes the dialog.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                // Live streams query stream info unless the URL matches lastBadHtml. In that case
                // the dialog opens without stream info.
                if (item.type.isLiveStream()) {
                    if (this.isNewHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        // The listener keeps the item, so showTrackInfo can be called for it after
                        // the background work ends.
                        StreamInfoTask.ResultListener callback = new StreamInfoListener(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }

                    // StreamInfo.empty() makes showTrackInfo use the item's title alone, with an
                    // empty Shoutcast section.
                    this.showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                this.pendingTrackItem = item;
                TrackInfoCallback metadataCallback = new TrackInfoListener(this, item);
                // Asset tracks are opened from the APK under the playlist's audio folder. Folder
                // music and url a.mp3 give music/a.mp3; a null or empty folder gives a.mp3. Other
                // tracks go to FileInfoTask by URL.
                if (item.isAsset()) {
                    MetadataLoader loader = new MetadataLoader(metadataCallback);
                    this.trackInfoTask = loader;
                    try {
                        String fileName = item.uri;
                        String audioFolder = this.playlist != null ? this.playlist.folder : null;
                        String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + fileName : fileName;
                        // openFd works only on assets stored uncompressed in the APK; an
                        // IOException falls back to showing just the item's own title and
                        // description.
                        loader.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            // Posted rather than run inline, so it runs after onPrepareDialog has
                            // returned and dialog 3 is up, and then removes it.
                            this.handler.post(new ItemInfoRunnable(this, item));
                        }
                        return;
                    }
                }

                FileInfoTask fileTask = new FileInfoTask(metadataCallback);
                this.trackInfoTask = fileTask;
                // Any non-asset track is passed by its URL as the task's only argument.
                fileTask.execute(new String[]{item.uri});
                return;
            }

            // With no item to fetch, the progress dialog is removed after this call returns.
            if (this.handler != null) {
                this.handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound request type from applySoundWithPermission: 1 is ringtone, 2
     * is notification, and 3 is alarm, which maps to sound type 4. grantResults is empty when the
     * request was interrupted, so its length is checked first; 0 is PERMISSION_GRANTED. The
     * waiting request is cleared after every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permissionRequestIndex still holds the row recorded by
                    // applySoundWithPermission before it asked for the permission.
                    this.saveTrackAsSound(this.permissionRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.saveTrackAsSound(this.permissionRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.saveTrackAsSound(this.permissionRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Other request codes go to the base class, but the sound request is still cleared
                // below.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.permissionRequestType = -1;
        this.permissionRequestIndex = -1;
    }

    /**
     * Applies only to expandable lists. A list the manager expanded while the screen was stopped
     * is taken up by refreshing, and a saved one is reloaded with the 24-hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio76645_PlaylistManager.readStatus(this);
            // EXPANDED means the manager finished expanding while this screen was away, so another
            // expansion is started; SAVED reloads the file. Other statuses do nothing.
            if (status == PlaylistStatus.EXPANDED) {
                this.refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
     * Marks that the instance is being kept across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate, including LastBad7Html as spelled. The scroll offset
     * is captured only while the info dialog is up; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only while a fetch is running. After recreation onCreate sees it, treats the
        // dialog as being restored and loads the list with a max age of 0.
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service unless it is already bound or binding. Flag 1 is BIND_AUTO_CREATE,
     * which creates the service if needed. The three local receivers are registered once each, and
     * onStop undoes both steps.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Refreshed on every start, so a changed preference takes effect when the user comes back
        // to the screen.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            // The binding intent carries the START action and player type 3.
            Intent intent = new Intent("com.dorvavia.Disco.Radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the audio cache service; its connection then syncs the cache states.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            // An intent without categories still matches a filter that lists DEFAULT, so adding
            // the category here does not exclude plain broadcasts.
            IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcaster.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcaster.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.Radio76645.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio76645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio76645.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio76645.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio76645.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcaster.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Runs before the new binding completes, so it uses whatever audioService reference is
        // already held.
        this.refreshPlaybackUi();
    }

    /**
     * The playlist file is saved only when the manager is not busy. Views cached from findViewById
     * are cleared and looked up again later, and the refresh indicator and any pending start of it
     * are dropped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio76645_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistFile();
        }

        if (this.cacheSyncTask != null) {
            // Cancelled before unbinding, so the loop in doInBackground stops between items rather
            // than going on using the cache service.
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // The blink and the progress updates stop here; after the next bind onServiceConnected
        // starts them again while paused or playing.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshIndicator();
    }

    /**
     * -1 means no background color. The controls keep theirs, but text and icon colors are still
     * applied.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int primaryTextColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        // primaryTextColor may be -1, in which case applyToolbarColors reads the text color from
        // the toolbar theme.
        this.applyToolbarColors(primaryTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Builds the share text. With title, album, artist and detail set to Song, A, B and empty, it
     * gives Song (A, B). With Song, empty, B and Live it gives Song (B, Live), and with only a
     * detail it gives Song (Live). Streams get a space and the URL appended. With no title the URL
     * alone is used. The result is always wrapped in listening_to, so a null item still yields
     * that text with an empty argument.
     */
    private String describeNowPlaying(AudioItem item) {
        String listeningTo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String detail = item.year;
                // The detail shown after album and artist is item.year.
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDetail = detail != null && detail.length() > 0;
                if (hasAlbum || hasArtist || hasDetail) {
                    String text = title + " (";
                    if (hasAlbum) {
                        text = text + album;
                        if (hasArtist) {
                            text = text + ", " + artist;
                        }
                        if (hasDetail) {
                            text = text + ", " + detail;
                        }
                    } else if (!hasArtist) {
                        if (hasDetail) {
                            text = text + detail;
                        }
                    } else {
                        text = text + artist;
                        if (hasDetail) {
                            text = text + ", " + detail;
                        }
                    }
                    title = text + ")";
                }
                // The space is added only when the URL follows a non-empty title; when
                // hasShareableUri is false the title alone is used.
                listeningTo = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    listeningTo = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, listeningTo);
    }

    /**
     * -1 takes the primary color of the toolbar theme and keeps the previous value if the theme
     * attribute is unset. Play, pause and stop icons are tinted with SRC_IN, which keeps each
     * icon's shape and replaces its color. The title and time text get the same color.
     */
    private void applyToolbarColors(int defaultColor) {
        if (defaultColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.defaultToolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.defaultToolbarColor = defaultColor;
        }

        this.toolbarTint = this.defaultToolbarColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // The tint is the toolbar theme's accent color, falling back to defaultToolbarColor;
            // defaultToolbarColor itself is what the views below receive.
            this.toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.defaultToolbarColor);
        }

        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.defaultToolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.defaultToolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleText = (TextView) this.findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(this.defaultToolbarColor);
        }

        TextView timeText = (TextView) this.findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(this.defaultToolbarColor);
        }

        ImageView stopView = (ImageView) this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.defaultToolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sound types are 1 for ringtone, 2 for notification and 4 for alarm; any other value throws.
     */
    private String getSoundTypeName(int soundType) {
        int soundName;
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    soundName = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    soundName = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } else {
            soundName = R.string.alarm_sound;
        }
        return this.getString(soundName);
    }

    /**
     * Ends a fetch by clearing the task and pending item at once, then replaces the progress
     * dialog with dialog 2 on the UI thread. Artist, album and year are always empty here. With
     * stream info, the title gains two line breaks and the song title when one is given. The
     * stream section lists status, listeners, peak, maximum and bitrate on separate lines, and
     * status != 0 counts as online.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        // Cleared on the calling thread straight away, before the posted block runs, so a save in
        // between records no pending fetch.
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio76645.this.removeDialog(3);
                    String shoutcastText;
                    // Compared by identity with the shared empty instance, the same one
                    // onPrepareDialog passes for a URL it skips.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        // On Android line.separator is a single newline, so the title becomes the
                        // item title, a blank line, then the song title.
                        String newline = System.getProperty("line.separator");
                        Radio76645.this.trackInfoTitle = streamInfo.getSongTitle().length() > 0
                                ? item.title + newline + newline + streamInfo.getSongTitle()
                                : item.title;
                        shoutcastText = new StringBuilder()
                                .append(Radio76645.this.getString(streamInfo.status != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)).append(newline)
                                .append(Radio76645.this.getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(newline)
                                .append(Radio76645.this.getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(streamInfo.peakListeners))).append(newline)
                                .append(Radio76645.this.getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(streamInfo.maxListeners))).append(newline)
                                .append(Radio76645.this.getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate)))
                                .toString();
                    } else {
                        Radio76645.this.trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    Radio76645.this.trackInfoShoutcast = shoutcastText;
                    Radio76645.this.trackInfoArtist = "";
                    Radio76645.this.trackInfoAlbum = "";
                    Radio76645.this.trackInfoYear = "";
                    Radio76645.this.trackInfoDescription = item.description;
                    // The scroll offset is reset so the new content opens at the top.
                    Radio76645.this.trackInfoScrollY = 0;
                    Radio76645.this.showingTrackInfo = true;
                    Radio76645.this.showDialog(2);
                    Radio76645.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Called by the track info callbacks (TrackInfoListener, ItemInfoRunnable) once a lookup has
     * ended: the finished task is dropped.
     */
    void clearTrackInfoTask() {
        this.trackInfoTask = null;
    }

    /**
     * Called by the track info callbacks once the fields are filled: the dialog opens at the top.
     */
    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Called by the track info callbacks: no lookup is pending any more, so onSaveInstanceState
     * does not record one.
     */
    void clearPendingTrackInfoItem() {
        this.pendingTrackItem = null;
    }

    /**
     * False for a null URL or for one equal to lastBadHtml.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * The same listener is given for both buttons; it tells them apart by which.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Built and shown at once with no reference kept, so the dialog is not restored after
        // recreation; the pending request fields stay as they were.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Touches nothing unless the service holds this list. The title is written only when
     * trackTitleView is null, that is, on first use after onStop or playTrack cleared it.
     */
    private void refreshPlaybackUi() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitleText(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getCurrentPosition();
                // -1 means the service has no position, which shows 0:00.
                this.setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    // Removed before posting, so at most one copy of the update loop is queued on
                    // the time view.
                    this.currentTimeView.removeCallbacks(this.progressUpdater);
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setCurrentTimeText("0:00");
            }

            this.updateControlButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Applies the mode to the service and to this list, and persists REPEAT_MODE. commit writes
     * synchronously on this thread. A null or empty msg shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = this.getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name, so reading it back must use RepeatMode.valueOf with the
                // same names.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            this.showToast(msg);
        }
    }

    /**
     * Sets the mode on both list objects, this screen's and the service's, then persists
     * PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = this.getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // getPlaylistMode reads this back with ShuffleMode.valueOf, so the stored text
                // must stay an enum name.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            this.showToast(msg);
        }
    }

    /**
     * -1 comes back when no row is fully visible; it is stored as 0. getPreferences(0) is private
     * to this activity, and refreshPlaylistView scrolls back to listIndex.
     */
    private void savePlaylistPosition() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        // Playback state and current index are written only when a list exists;
                        // listIndex is written either way.
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds this same playlist, whether or not it is playing.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Play and pause are never visible together, and pause shows only while this list is playing.
     * Stop is not touched.
     */
    private void updateControlButtons(boolean isPlaying) {
        boolean showPause = isPlaying && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Checks in order that external storage is mounted, a list is present, the index is valid, the
     * item is not a live stream, and, for ringtones (type 1), that the device has telephony.
     * SetRingtoneService does the work itself.
     */
    private void saveTrackAsSound(int position, int type) {
        // The literal is Environment.MEDIA_MOUNTED, the only state in which external storage is
        // writable.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                // isValidIndex guards getItem, so an index out of range becomes a null item and
                // the could_not_get_selected_item toast.
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    // The list's folder goes with the item, the same folder onPrepareDialog uses
                    // to build asset paths.
                    serviceIntent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    serviceIntent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(serviceIntent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Records the request first so it survives the asynchronous prompt. Without storage permission
     * it asks, showing a rationale dialog first if the system says one is due, and uses
     * requestType as the request code. With permission it saves at once; request type 3 becomes
     * sound type 4.
     */
    private void applySoundWithPermission(int requestType, int index) {
        this.permissionRequestType = requestType;
        this.permissionRequestIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The system asks for a rationale only after the user has refused once without
            // choosing not to be asked again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio76645.this.permissionRequestType = -1;
                                Radio76645.this.permissionRequestIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // -1 is the positive button and -2 the negative one; any other
                                // value drops the request.
                                ActivityCompat.requestPermissions(Radio76645.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio76645.this.permissionRequestType);
                                return;
                            default:
                                Radio76645.this.permissionRequestType = -1;
                                Radio76645.this.permissionRequestIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio76645.this.permissionRequestType = -1;
                        Radio76645.this.permissionRequestIndex = -1;
                    }
                });
                return;
            }

            // The answer comes back to onRequestPermissionsResult with requestType as its request
            // code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            return;
        }

        switch (requestType) {
            case 1:
                this.saveTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.saveTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.saveTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // Cleared here only on the direct path; on the asking paths the dialog handlers or
        // onRequestPermissionsResult clear the request.
        this.permissionRequestType = -1;
        this.permissionRequestIndex = -1;
    }

    /**
     * Opens the system screen where the user grants write-settings access for this package. The
     * answer comes back in onActivityResult as request code 50.
     */
    private void requestWriteSettingsPermission(int requestType, int index) {
        this.permissionRequestType = requestType;
        this.permissionRequestIndex = index;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio76645.this.permissionRequestType = -1;
                        Radio76645.this.permissionRequestIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI opens the write-settings page for this app alone, not
                        // the full list of apps.
                        intent.setData(Uri.parse("package:com.dorvavia.Disco.Radio"));
                        Radio76645.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio76645.this.permissionRequestType = -1;
                        Radio76645.this.permissionRequestIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio76645.this.permissionRequestType = -1;
                Radio76645.this.permissionRequestIndex = -1;
            }
        });
    }

    /**
     * Before API 23 the permission is granted at install, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * 0 is PHONE_TYPE_NONE. A missing TelephonyManager is treated as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != 0;
    }

    private static String getAnalyticsEventName() {
        // Always gives radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = this.getAppPreferences().getString("PLAYLIST_MODE", null);
        // Enum.valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
        // name.
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            // With no saved choice, the list's mode wins, then the service's, and SEQUENTIAL last.
            // Example: no preference, no list, service set to SHUFFLE gives SHUFFLE.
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

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Asks the manager to load Radio76645_playlist.json if it is no older than maxAgeMillis. The
     * answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to refreshPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio76645.PlaylistManager.action.LOAD", null, this, Radio76645_PlaylistManager.class);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76645_playlist.json");
        // Example: 86400000 accepts a file saved within the last day, and 0 is what onCreate
        // passes while track info is shown or being restored.
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Rebuilds the list from the resource arrays in the manager and saves it to the JSON file. The
     * template goes in through the static setPlaylist before startService, so it is in place when
     * EXPAND is handled. The indicator runs until PLAYLIST_EXPANDED arrives or a status of
     * ERROR_EXPANDING.
     */
    private void refreshPlaylist() {
        // Uses the application context, so the intent holds no reference to this activity.
        Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio76645.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio76645_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio76645/radio_playlist_404187_432666_76645";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        // Unlike onCreate, fromResources is not called on this expander; the resource ids go to
        // the manager as extras instead.
        Radio76645_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio76645_track_files);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio76645_track_titles);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio76645_track_descriptions);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio76645_track_types);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76645_playlist.json");
        // Asks the manager to write the JSON file once it has expanded the list, so a later LOAD
        // can find it.
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshIndicator();
    }

    /**
     * The adapter is created once; later calls only swap its list.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio76645));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences prefs = this.getPreferences(0);
        if (prefs != null) {
            // 0 when no position was saved, which scrolls to the top.
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        // A new sync runs every time the list view is rebuilt while a cache service reference is
        // held.
        if (audioCacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }

        // Autoplay waits here until both a list and the service exist; onServiceConnected consumes
        // the same requests if the service arrives later.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean listIsSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // && binds tighter than ||: play when the service is active, or when it is paused
                // on another list.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !listIsSame) {
                    // Example: a service paused on this same list is left paused, while one
                    // stopped, or paused on another list, starts this track.
                    this.playTrack(this.autoPlayTrack);
                }
                // The explicit track is cleared whether or not it played.
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean listIsSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !listIsSame) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * The list is handed over statically before the SAVE intent, as in refreshPlaylist.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio76645.PlaylistManager.action.SAVE", null, this, Radio76645_PlaylistManager.class);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76645_playlist.json");
        Radio76645_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * If the menu item does not exist yet, startProgressWhenReady makes onCreateOptionsMenu start
     * the indicator later.
     */
    private void showRefreshIndicator() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        this.startProgressWhenReady = pending;
    }

    private void hideRefreshIndicator() {
        if (this.refreshMenuItem != null) {
            // The pending start is cleared too, so a later menu build does not show the indicator.
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * One Toast is reused, so quick mode changes update one message instead of stacking several.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                // Created once with empty text; setText then replaces the message on each call.
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Repeat and shuffle choices live in this named file, apart from the activity-private prefs
     * used for the scroll position.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.dorvavia.Disco.Radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * statusText keeps the text so it is saved and shown again after recreation.
     */
    private void setTrackTitleText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * The list's current index moves even if nothing plays. Playback starts only when the adapter
     * has an item at index and the service reference is set. The same PLAY intent is used to bind
     * again when the binding was lost. trackTitleView is cleared so refreshPlaybackUi writes the
     * new title.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        // adapter.getItem confirms that index exists in what is displayed before anything is sent
        // to the service.
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlayOnLoad(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", index);
            this.startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceStarting = true;
                // The PLAY intent doubles as the binding intent; onServiceConnected then refreshes
                // the controls instead of the call below.
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlaybackUi();
        }
    }

    // Carries the service's current track over to a newly loaded playlist and hands it to the service.
    private void adoptPlaylist(Playlist newList) {
        // If the service's list is unrelated to the new one, nothing is handed over. Otherwise the
        // current track is carried across. The old index is kept if it still points at the
        // service's current item; if not, the item is searched in the new list, first by item and
        // then by URL. An index not valid in the new list is not applied.
        if (this.audioService != null && newList != null) {
            Playlist oldList = this.audioService.getPlaylist();
            if (oldList != null) {
                Playlist.ensureInitialized();
                // Callers have already set this.playlist to newList, so this compares the
                // service's list with the new one; an equal list needs no index carried over.
                if (!oldList.isEqualTo(this.playlist)) {
                    if (!oldList.isSamePlaylist(newList)) {
                        return;
                    }
                    int index = oldList.getCurrentIndex();
                    // A -1 index, or one whose item differs from the service's current item, leads
                    // to a search in the new list.
                    if (index == -1 || !AudioItem.areSame(oldList.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newList.indexOf(current);
                            if (index == -1) {
                                index = newList.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so its rows match what is
                // playing.
                newList.playbackState = this.audioService.getPlaybackState();
            }
            // Also reached when the service held no list, so in that case the new list is always
            // handed to it.
            this.audioService.setPlaylist(newList);
            this.audioService.playerType = 3;
        }
    }

    /**
     * False without a bound cache service, or for a null or empty name.
     */
    private boolean cacheFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the position and its group id is the action read by
     * onContextItemSelected. Track info (6) needs an item, and ringtone (1) also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Every entry gets order 0, so they appear in the order they are added.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                // Without an item only the generic header is shown, and the track info entry is
                // left out.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Registered on the local broadcast manager in onStart and unregistered in onStop, so updates
     * arrive only while the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service holds this screen's playlist, so
            // another playlist's playback never touches these controls.
            if (!Radio76645.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.STATE");
                intent.getIntExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name; Enum.valueOf throws on a missing
                // or unknown one.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Radio76645.this.audioService != null) {
                            Radio76645.this.setTrackTitleText(Radio76645.this.audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button, the same as Playing.
                        Radio76645.this.updateControlButtons(true);
                        if (Radio76645.this.blinker != null && Radio76645.this.currentTimeView != null) {
                            Radio76645.this.blinker.stop();
                            Radio76645.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio76645.this.seekBar != null) {
                            // Only a seek bar that is already known is reset here; Stopped looks
                            // one up first.
                            Radio76645.this.seekBar.setProgress(0);
                        }
                        Radio76645.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (Radio76645.this.seekBar == null) {
                            Radio76645.this.seekBar = (SeekBar) Radio76645.this.findViewById(R.id.seekbar);
                        }
                        if (Radio76645.this.seekBar != null) {
                            Radio76645.this.seekBar.setProgress(0);
                        }
                        Radio76645.this.setCurrentTimeText("0:00");
                        Radio76645.this.updateControlButtons(false);
                        if (Radio76645.this.blinker != null && Radio76645.this.currentTimeView != null) {
                            Radio76645.this.blinker.stop();
                            Radio76645.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop, except when it already shows the no-track
                        // text.
                        if (Radio76645.this.statusText != null
                                && !Radio76645.this.statusText.equals(Radio76645.this.getString(R.string.no_track))) {
                            Radio76645.this.setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        // refreshPlaybackUi writes the position and restarts the one-second
                        // progress loop, since the service now reports playing.
                        Radio76645.this.refreshPlaybackUi();
                        Radio76645.this.updateControlButtons(true);
                        if (Radio76645.this.blinker != null && Radio76645.this.currentTimeView != null) {
                            Radio76645.this.blinker.stop();
                            Radio76645.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        Radio76645.this.updateControlButtons(false);
                        if (Radio76645.this.blinker != null) {
                            // Paused starts the blink but leaves the progress loop alone; that
                            // loop stops itself once isPlaying is false.
                            Radio76645.this.blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so the row indicators follow
                // playback.
                RecyclerView.Adapter adapter = Radio76645.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio76645.this.seekBar != null) {
                    // The position goes to both the seek bar and the time text; a missing extra
                    // counts as 0.
                    int progress = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
                    Radio76645.this.seekBar.setProgress(progress);
                    Radio76645.this.setCurrentTimeText(TimeFormatter.format(progress));
                    return;
                }
                int progress = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
                Radio76645.this.setCurrentTimeText(TimeFormatter.format(progress));
                return;
            }
            if ("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    // Empty text becomes the no-track text. While the service is stopped, incoming
                    // text is blanked unless the title already shows no-track.
                    if (Radio76645.this.audioService != null && Radio76645.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Radio76645.this.statusText != null
                            && !Radio76645.this.statusText.equals(Radio76645.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Radio76645.this.getString(R.string.no_track);
                }
                Radio76645.this.setTrackTitleText(text);
                return;
            }
            // TRACK_CHANGED changes nothing here; only ERROR puts its message in the title.
            if (!"com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dorvavia.Disco.Radio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio76645.this.setTrackTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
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
     * Receives the results of LOAD, EXPAND and SAVE requests sent to Radio76645_PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = false;
            if ("com.dorvavia.Disco.Radio.Radio76645.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is decided before this.playlist is replaced below, so it compares the
                // service's list with the list shown until now. The new list goes to the service
                // only if the service had none or held that same list.
                if (Radio76645.this.audioService != null
                        && (Radio76645.this.audioService.getPlaylist() == null || Radio76645.this.audioService.getPlaylist().isSamePlaylist(Radio76645.this.playlist))) {
                    updateService = true;
                }

                // A loaded list gets the repeat mode of the list it replaces and the shuffle mode
                // from getPlaylistMode, overwriting whatever it carried.
                Playlist.RepeatMode repeatMode = Radio76645.this.playlist != null ? Radio76645.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio76645.this.getPlaylistMode();
                // The manager passes its result through a static holder, not in the broadcast
                // intent, so this reads whatever was last stored there.
                Playlist loadedPlaylist = Radio76645_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio76645.this.playlist = loadedPlaylist;
                    Radio76645.this.playlist.repeatMode = repeatMode;
                    Radio76645.this.playlist.shuffleMode = shuffleMode;
                    Radio76645.this.adoptPlaylist(Radio76645.this.playlist);
                    Radio76645.this.refreshPlaylistView();
                    // The freshly loaded list is written back to the same file.
                    Radio76645.this.savePlaylistFile();
                    if (updateService) {
                        Radio76645.this.audioService.setPlaylist(Radio76645.this.playlist);
                        Radio76645.this.audioService.playerType = 3;
                    }

                    Radio76645.this.refreshPlaybackUi();
                    // A paused service restarts the blink, as in onServiceConnected.
                    if (Radio76645.this.audioService != null && Radio76645.this.isPlayingThisPlaylist()
                            && Radio76645.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Radio76645.this.blinker != null) {
                            Radio76645.this.blinker.start();
                        }
                    }
                }
                return;
            }
            if ("com.dorvavia.Disco.Radio.Radio76645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the list is rebuilt from resources instead.
                Radio76645.this.refreshPlaylist();
                return;
            }
            if ("com.dorvavia.Disco.Radio.Radio76645.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as for PLAYLIST_LOADED: decided before the list is replaced.
                if (Radio76645.this.audioService != null
                        && (Radio76645.this.audioService.getPlaylist() == null || Radio76645.this.audioService.getPlaylist().isSamePlaylist(Radio76645.this.playlist))) {
                    updateService = true;
                }

                Playlist.RepeatMode repeatMode = Radio76645.this.playlist != null ? Radio76645.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio76645.this.getPlaylistMode();
                Playlist expandedPlaylist = Radio76645_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Radio76645.this.playlist = expandedPlaylist;
                    Radio76645.this.playlist.repeatMode = repeatMode;
                    Radio76645.this.playlist.shuffleMode = shuffleMode;
                    Radio76645.this.adoptPlaylist(Radio76645.this.playlist);
                    Radio76645.this.refreshPlaylistView();
                    if (updateService) {
                        Radio76645.this.audioService.setPlaylist(Radio76645.this.playlist);
                        Radio76645.this.audioService.playerType = 3;
                    }
                }

                // The refresh indicator is hidden even when the manager returned no playlist.
                Radio76645.this.hideRefreshIndicator();
                return;
            }
            // For ERROR, STATUS must name a PlaylistStatus. Only ERROR_EXPANDING changes the UI,
            // by stopping the refresh indicator.
            if (!"com.dorvavia.Disco.Radio.Radio76645.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dorvavia.Disco.Radio.Radio76645.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio76645.this.hideRefreshIndicator();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    // Reconciles the audio cache entries with the playlist and the service's playback state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground dereferences it without a check.
         */
        Radio76645 activity;

        /**
         * Runs off the UI thread and reads the activity's playlist and audio service fields once, at
         * the start.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentList = this.activity.playlist;
            AudioService audioService = this.activity.audioService;
            boolean cacheChanged = false;
            if (currentList != null && this.activity.audioCacheService != null) {
                // Read once per run; queued entries are queued again only if downloads are allowed
                // now.
                boolean connected = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    // When the service holds another list, AudioItem.empty() is compared instead,
                    // so isCurrent is false for every row.
                    boolean isSameList = currentList.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = isSameList ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentList.size();
                    // Stops between items once cancel is called, as onStop does.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = currentList.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.contains(url)) {
                                // getItem is called only after contains, so the entry is taken to
                                // exist.
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                // A flagged entry keeps its flag only while its file exists.
                                if (cacheItem.cached) {
                                    if (!this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(url, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are re-queued only with a connection, and never
                                // for live or uncacheable items.
                                if (connected && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isSameList || !isCurrent)) {
                                    // An entry still marked PLAYING or STREAMING that is not the
                                    // service's current track on this list is set to STOPPED.
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            // The service's current track takes its status from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused. Any other
                            // service state leaves the entry as it is.
                            if (isSameList && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheChanged = true;
                                } else if (audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the flag pass runs; queued and playing
                    // states are left alone.
                    int count = currentList.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = currentList.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (this.activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (this.activity.cacheFileExists(cacheItem.fileName)) {
                                        // A flagged entry whose file exists needs no change, so
                                        // cacheChanged is not set for it.
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Every path that gets here has changed the entry, either its flag
                                // or its status.
                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            // True when any entry changed, so onPostExecute knows to redraw.
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task never redraws, even if entries changed before the cancel.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Delivers the stream-info result for the item captured at construction.
     */
    static final class StreamInfoListener implements StreamInfoTask.ResultListener
    {

        @Override
        public final void onResult(StreamInfo result)
        {
            // showTrackInfo posts its UI work to the activity's handler, so this works whichever
            // thread delivers the result.
            radio.showTrackInfo(item, result);
        }

        @Override
        public final void onError(String htmlBody, int responseCode)
        {
            // Only codes -3 and -1 keep the HTML body, and other errors are ignored.
            if(responseCode == StreamInfoTask.ERROR_NO_SERVER || responseCode == StreamInfoTask.ERROR_NOT_STATS_PAGE)
                radio.lastBadHtml = htmlBody;
        }

        /**
         * A strong reference to the activity, held for as long as the task holds this listener.
         */
        final Radio76645 radio;
        final AudioItem item;

        StreamInfoListener(Radio76645 jsradio, AudioItem audioitem)
        {
            radio = jsradio;
            item = audioitem;
        }
    }

    /**
     * Shows a file's or asset's tags in dialog 2.
     */
    static final class TrackInfoListener implements TrackInfoCallback
    {

        /**
         * A null trackInfo leaves artist, album and year blank instead of keeping values from an
         * earlier item.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // Dialog 3 is removed before dialog 2 is shown.
            radio.removeDialog(3);
            radio.clearTrackInfoTask();
            radio.trackInfoTitle = item.title;
            if(trackInfo != null)
            {
                // Null tag values are kept as they are; onPrepareDialog hides their sections as it
                // does for empty ones.
                radio.trackInfoArtist = trackInfo.artist;
                radio.trackInfoAlbum = trackInfo.album;
                radio.trackInfoYear = trackInfo.year;
            } else
            {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            // The Shoutcast field is always cleared here.
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.resetTrackInfoScroll();
            radio.showingTrackInfo = true;
            // Cleared before showDialog(2), so a save that happens after this point records no
            // pending fetch.
            radio.clearPendingTrackInfoItem();
            radio.showDialog(2);
        }

        final Radio76645 radio;
        final AudioItem item;

        TrackInfoListener(Radio76645 jsradio, AudioItem audioitem)
        {
            radio = jsradio;
            item = audioitem;
        }
    }

    /**
     * Shows the track info dialog with only the item's own title and description, and every
     * looked-up field left blank.
     */
    static final class ItemInfoRunnable implements Runnable
    {

        @Override
        public final void run()
        {
            // Same order as TrackInfoListener: the progress dialog is removed first, then the
            // fields are filled, then dialog 2 is shown.
            radio.removeDialog(3);
            radio.clearTrackInfoTask();
            radio.clearPendingTrackInfoItem();
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.resetTrackInfoScroll();
            radio.showingTrackInfo = true;
            radio.showDialog(2);
        }

        final Radio76645 radio;
        final AudioItem item;

        ItemInfoRunnable(Radio76645 jsradio, AudioItem audioitem)
        {
            radio = jsradio;
            item = audioitem;
        }
    }

    /**
     * Removes dialog 3 and says that the track info could not be got.
     */
    static final class TrackInfoErrorRunnable implements Runnable
    {

        @Override
        public final void run()
        {
            radio.removeDialog(3);
            // Dialog 3 is closed first, and 1 is Toast.LENGTH_LONG.
            Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Radio76645 radio;

        TrackInfoErrorRunnable(Radio76645 jsradio)
        {
            radio = jsradio;
        }
    }
}
