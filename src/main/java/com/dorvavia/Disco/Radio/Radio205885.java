/*
 * Shows a radio playlist built from resource arrays and keeps it in step with a bound playback
 * service and a bound cache service. onCreate either builds the list directly or asks a
 * playlist-manager service to load or expand it. That service answers through local broadcasts,
 * which PlaylistManagerReceiver applies. onStart binds both services and registers the receivers;
 * onStop saves, cancels the cache sync, unbinds and unregisters, so every service reference is
 * checked for null before use. The playlist field is the state everything shares: the service
 * connection and the receivers may make it the very object the service plays, and
 * isPlayingThisPlaylist decides whether service broadcasts are drawn at all. Buttons, list taps
 * and context-menu entries become intents to the audio or cache service, track-info lookups run as
 * background tasks that end in managed dialogs, and set-as-sound requests pass through
 * write-settings and storage permission steps before reaching a separate service.
 */
package com.dorvavia.Disco.Radio;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * Main activity to play the Radio205885.
 */

public class Radio205885 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * One ParentChecker is shared by every instance because the field is static, and
     * isParentReachable asks it about this activity with the "material" argument on each call.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Lower-cases the type name and appends a suffix, so it always returns "radio_event". It reads
     * no state and has no side effects.
     */
    private static String reportEvent() {
        return ("Radio".toLowerCase() + "_event");
    }

    /**
     * Tells the base activity that this is a list screen. The value is constant and does not
     * depend on the launch intent.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * These two supply the type and title used for analytics. The title is read from the string
     * resource on each call, so it follows the current locale.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio205885_activity_title);
    }

    /**
     * The answer is computed by the shared checker on every call rather than cached in this
     * activity.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The parent class names come from a string-array resource, so changing the parent screen
     * means editing that resource, not this class.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * onCreate dereferences the R.id.recycler view from this layout without a null check, so
     * audio_main must contain it. The other views it looks up are optional and checked for null.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The base implementation is not called, so leaving the screen with the home key runs nothing
     * extra here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int iconsColor) {
        // -1 means no swatch color, and the control strip keeps its background.
        if (bgColor != -1) {
            mToolbarSwatchBgColor = bgColor;
            // The strip is found by the stub's id only if the inflated controls layout carries
            // that id itself, because onCreate inflates the stub with NO_ID.
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(mToolbarSwatchBgColor);
            }
        }
        // Runs whether or not a swatch arrived. With an iconsColor of -1, applyThemeColor takes
        // the icon color from the toolbar theme instead.
        applyThemeColor(iconsColor);
    }

    /**
     * Listens on the local broadcast manager for the set-ringtone service's two result actions,
     * only while the activity is between onStart and onStop.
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

    /**
     * Turns playlist-manager results into screen state. A loaded or expanded list replaces the
     * playlist field and may be pushed to the service, a missing saved list starts an expansion,
     * and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorvavia.Disco.Radio.Radio205885.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because it compares against the
                // old playlist. The service is only repointed when it has no playlist or is
                // already on this one, so playback started from another screen keeps going.
                boolean keepPosition = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // Loaded playlists keep the repeat mode of the playlist they replace (off when
                // there is none), and take the shuffle mode from getPlaylistMode.
                Playlist.RepeatMode rm = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode sm = getPlaylistMode();
                // The manager hands its result over through a static holder rather than the
                // intent. A null there leaves the screen, the service and the saved file
                // untouched.
                Playlist newPlaylist = Radio205885_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    // updateServicePlaylist must run before setupTrackList. setupTrackList may
                    // start auto-play, and that should see the service already holding the new
                    // list.
                    updateServicePlaylist(playlist);
                    setupTrackList();
                    // Only a plain load is written back here. The expand request asks the manager
                    // to save after expanding, so the EXPANDED branch does not save again.
                    savePlaylist();
                    // In the cases keepPosition allows, the service is pointed at the new object
                    // again after updateServicePlaylist. It then shares the object this screen
                    // shows, even if that method returned early.
                    if (keepPosition) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AUDIO_PLAYERTYPE;
                    }
                    // Redraws the title, time and buttons from the service, which may already be
                    // playing the new list.
                    refreshPlaybackUi();
                    // The service may have been paused before this activity existed, so the
                    // blinking time display is restarted here.
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

            } else if ("com.dorvavia.Disco.Radio.Radio205885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist is available, so the playlist is rebuilt from the
                // preset resources instead.
                expandPlaylist();
            } else if ("com.dorvavia.Disco.Radio.Radio205885.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Mirrors the loaded branch step for step, but without saving, without refreshing
                // the playback UI and without restarting the blink.
                boolean keepPosition = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode rm = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode sm = getPlaylistMode();
                Playlist newPlaylist = Radio205885_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    updateServicePlaylist(playlist);
                    setupTrackList();
                    if (keepPosition) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AUDIO_PLAYERTYPE;
                    }
                }
                // The progress action is stopped even when no playlist came back, so the spinner
                // does not stay on after an expansion with no result.
                stopProgressAction();
            } else if ("com.dorvavia.Disco.Radio.Radio205885.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dorvavia.Disco.Radio.Radio205885.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus name, because valueOf rejects any
                // other string. Only a failed expansion has a spinner to stop.
                String statusString = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS");
                // Without the status extra nothing is matched, so a running spinner stays until a
                // later result or onStop stops it.
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopProgressAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receiver used for notifications from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * State changes, positions, now-playing text and errors from the service arrive here on
         * the main thread, because the local broadcast manager delivers through the main looper.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts from the service are ignored while it plays a playlist other than this
            // one. Otherwise its state would be drawn over this list.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.STATE");
                intent.getIntExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 0);
                // The sender must include the state extra as a PlaybackState name, because valueOf
                // accepts nothing else.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Paused:
                        // Showing play again while the time keeps blinking marks the paused state.
                        // The position on screen stays where playback stopped.
                        updatePlayButton(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            // Preparing means a new track is starting, so the title is refreshed
                            // from the service before any position broadcast arrives.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButton(true);
                        // Blinking is stopped and the time is forced visible, so it is not left
                        // hidden in the off phase of a blink.
                        if (blinkTimer != null && currentTime != null) {
                            blinkTimer.stop();
                            currentTime.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            // The bar and time jump back to the start of the new track until
                            // position broadcasts follow.
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // refreshPlaybackUi also posts the once-per-second position poll while the
                        // service reports playing. updatePlayButton(true) then shows pause.
                        refreshPlaybackUi();
                        updatePlayButton(true);
                        if (blinkTimer != null && currentTime != null) {
                            blinkTimer.stop();
                            currentTime.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        // onStop clears seekBar, so it is looked up again here before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButton(false);
                        if (blinkTimer != null && currentTime != null) {
                            blinkTimer.stop();
                            currentTime.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared only when it is not already the "no track" text,
                        // which keeps that message on screen after a stop.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // recyclerView is assigned in onCreate, so it is present whenever receivers are
                // registered in onStart.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // Every state change redraws all rows, so each row can reflect the new
                    // playback state of the current track.
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when it is missing. The same number feeds
                    // both the seek bar progress and TimeFormatter, so both use the service's
                    // units.
                    int position = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    // The seek bar is looked up only in the Stopped branch above, so until a stop
                    // arrives only the time text follows the position.
                    int position = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the "no track" string. While stopped, any other
                // text is blanked unless the status already shows "no track".
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if ((audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.dorvavia.Disco.Radio.broadcast.ERROR".equals(action)) {
                // A missing message leaves the current title on screen.
                String errorMessage = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Represents an asynchronous task used to synchronize the cache.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute(), because doInBackground reads the playlist and both
         * services through it from its first line.
         */
        Radio205885 activity;

        /**
         * Reconciles the cache service's records for every track with the files actually on disk
         * and with the service's playback state. The result is true when any record changed, so
         * the list needs redrawing.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // The playlist and audio service are read once into locals, so a playlist swap during
            // the loop does not change which list is walked. The cache service, by contrast, is
            // read through the activity on each use.
            Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean result = false;

            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                // Read once per run, so a change in network conditions during the loop takes
                // effect only on the next sync.
                boolean autoDownloadAllowed = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    boolean isSamePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // isActiveItem is only ever used together with isSamePlaylist, so this
                    // placeholder never marks an item active on a foreign list.
                    AudioItem currentItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    // Cancellation is checked per item so that cancel() from onStop ends the loop
                    // promptly.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        // Null items are skipped and leave result unchanged.
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isActiveItem = item.isSameAs(currentItem);
                            // Items the cache service has no record of skip the reconciling and
                            // only get the active-item marking below.
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // A cached flag whose file is missing is cleared rather than
                                    // left pointing at a file that cannot be read.
                                    boolean fileExists = activity.cacheFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                } else {
                                    // A finished download whose flag was never set is either
                                    // marked cached or reset to NONE, depending on whether its
                                    // file exists.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = activity.cacheFileExists(cacheItem.fileName);
                                        if (fileExists) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are only sent to the downloader when auto-download
                                // is allowed. Live streams are never enqueued.
                                if (autoDownloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING mark on anything but the service's
                                    // active item is stale, so it is downgraded to STOPPED.
                                    if (!isSamePlaylist || !isActiveItem) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The active item's mark follows the service, distinguishing
                            // streaming, playing from file, and paused.
                            if (isSamePlaylist && isActiveItem) {
                                AudioCacheService cacheService = activity.audioCacheService;
                                // When the service is neither playing nor paused, the active
                                // item's mark is left as it is, and this block does not change
                                // result.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the cached flags are reconciled. The
                    // continue statements skip items whose record already matches, so result stays
                    // false for them.
                    int count = currentPlaylist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean fileExists = activity.cacheFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = activity.cacheFileExists(cacheItem.fileName);
                                        if (fileExists) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                // Reached only for items whose record was changed in this pass.
                                result = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // AsyncTask is used raw here, so the flag is returned as an Object and cast back in
            // onPostExecute.
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object data) {
            // doInBackground always returns a Boolean, so this cast matches it.
            Boolean result = (Boolean) data;
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && result && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Index of the station name used in share texts
    int appIndex = -1;

    // Constants for permission request codes
    private static final int PERMISSION_REQUEST_FOR_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_FOR_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_FOR_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult. The three
     * codes above go to requestPermissions and come back through onRequestPermissionsResult
     * instead.
     */
    private static final int REQUEST_APP_WRITE_SETTINGS_PERMISSIONS = 50;

    // MenuItem ID ranges (for identifying the selected menu item)
    private static final int MENU_ITEM_TRACK = -1;

    // Context menu groups
    private static final int CONTEXT_GROUP_SET_AS_RINGTONE = 1;
    /**
     * Group ids tell the actions apart in onContextItemSelected, while each entry's item id
     * carries the playlist index of its row.
     */
    private static final int CONTEXT_GROUP_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_GROUP_SET_AS_ALARM_SOUND = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_PLAY = 14;
    private static final int CONTEXT_GROUP_RESUME = 15;
    private static final int CONTEXT_GROUP_PLAY_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_RESET = 18;
    private static final int CONTEXT_GROUP_DELETE_DOWNLOAD = 19;

    // Dialog IDs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed-dialog API. showDialog, onCreateDialog, onPrepareDialog and removeDialog
     * all key on them.
     */
    private static final int DIALOG_GETTING_INFO = 3;

    // Player type passed to the audio service
    private static final int AUDIO_PLAYERTYPE = 3;

    // Maximum age of a saved playlist before it is reloaded
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    // Bundle keys used when using onSaveInstanceState()
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Stores the URL of a stream whose status page failed, so that stream is not queried again
     * after a restart.
     */
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * These three restore the refresh spinner and the menu layout across a restart. onCreate reads
     * them back only when a bundle exists.
     */
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    // UI elements
    protected RecyclerView recyclerView;
    /**
     * Kept so that savePlayerState can read the first fully visible row and setupTrackList can
     * scroll back to it.
     */
    protected LinearLayoutManager linearLayoutManager;
    /**
     * Assigned only in the Stopped branch of AudioServiceReceiver and cleared in onStop, so every
     * use checks it for null.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTime. The blink runnable and the position poll act on it only
     * once it is set.
     */
    private TextView currentTime;
    /**
     * A null value here also tells refreshPlaybackUi that the title still needs writing.
     */
    private TextView trackTitle;
    /**
     * The three buttons are looked up lazily in onCreate and updatePlayButton, while
     * applyThemeColor tints them by id without these fields.
     */
    private ImageButton buttonPlay;
    private ImageButton buttonPause;
    private ImageButton buttonStop;

    // Toolbar background color
    private int mToolbarSwatchBgColor;

    // Control colors based on the toolbar background
    private int iconColor = 0xDFFFFFFF;
    /**
     * Both colors are replaced by applyThemeColor, which onCreate calls, so these starting values
     * last only until then.
     */
    private int accentColor = 0xDFFFFFFF;

    // Toast used for showing a single on-screen message
    private Toast toast = null;

    // Values needed to restore the track info dialog if the screen rotates or the system restarts this activity
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set when the track info dialog is shown, cleared by both of its close paths, and saved with
     * the instance state together with the fields above.
     */
    boolean showingTrackInfo;

    // Status text, retained when the system restarts the activity
    private String statusText;

    // "Indeterminate" progress action
    private MenuItem mRefreshActionItem;
    /**
     * Records a spinner request made before the options menu existed. onCreateOptionsMenu replays
     * it, and stopProgressAction clears it.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set from the expandable
     * check in onCreate or read back from the saved bundle.
     */
    private boolean needRefreshAction;
    /**
     * True when the preset needs the playlist manager to expand it. It gates the save in onStop
     * and the reload in onRestart.
     */
    private boolean playlistIsExpandable;

    // Values for enabling/disabling context menu items
    private boolean showContextMenuSetAsRingtone = false;
    /**
     * Each set-as flag gates both its context menu entry and the matching handler in
     * onContextItemSelected.
     */
    private boolean showContextMenuSetAsNotificationSound = false;
    private boolean showContextMenuSetAsAlarmSound = false;
    private boolean showContextMenuShare = true;

    // Whether the share action is shown in the options menu
    private boolean showShareAction = true;

    // Keep track of the playlist
    private Playlist playlist;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Content view of the track info dialog
    private View trackInfoContentView;
    /**
     * Read by onServiceConnected and setupTrackList, which start track 0 while it is true and then
     * clear it. onCreate sets it to false.
     */
    private boolean stopWhenDone;
    private boolean isFinishing;

    // Track index to start playing once the playlist and service are ready
    private int refreshIndexItem = -1;

    private int mLastDisplayRotation = -1;

    /**
     * Phase of the blink. The runnable shows the time when this is true and hides it otherwise,
     * then flips the value.
     */
    private boolean blinkOn = false;
    /**
     * Created with the no-argument constructor on the main thread that builds the activity, so the
     * runnables posted to it run on the main thread.
     */
    private final Handler handler = new Handler();

    //region Service-related fields
    // Primary playback service
    private AudioService audioService;
    private CacheSession cacheSession;
    /**
     * isServiceStarting is raised when a bind is requested, and isServiceBound once the connection
     * arrives. onStart binds only when both are false.
     */
    private boolean isServiceBound = false;
    private boolean isServiceStarting = false;
    /**
     * Binding keeps the activity and the service on one Playlist object when both refer to the
     * same list. Shuffle, repeat and cursor changes then apply to both.
     */
    private ServiceConnection svcConn = new ServiceConnection() {
        // Runs on the main thread after bindService from onStart or playTrack. It may run again if
        // the service is recreated while bound.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The checks below allow for the service reference coming back null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            isServiceBound = true;

            // The UI is redrawn before the playlist hand-over below, from whatever list the
            // service already holds.
            refreshPlaybackUi();

            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this activity's list. A
                // service playing a different non-empty list is left alone.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = AUDIO_PLAYERTYPE;
                        audioService.setAutoPlayOnLoad(false);
                        // The adapter is switched to the shared object too, so rows are drawn from
                        // the same cursor the service moves.
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AUDIO_PLAYERTYPE;
                    audioService.setAutoPlayOnLoad(false);
                }
                // A pending auto-play index from the launch intent takes priority over
                // stopWhenDone, and both are consumed here so they fire only once.
                if (refreshIndexItem >= 0) {
                    playTrack(refreshIndexItem);
                    refreshIndexItem = -1;
                    stopWhenDone = false;
                    return;
                }
                if (stopWhenDone) {
                    playTrack(0);
                    stopWhenDone = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            isServiceBound = false;
        }
    };

    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is non-null exactly while its receiver is registered. onStart creates
     * and registers it, and onStop unregisters and clears it.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set when the cache connection arrives. Context actions call it directly when it is present
     * and fall back to service intents when it is not.
     */
    private AudioCacheService audioCacheService;
    private boolean isCacheBound;
    /**
     * Each connection stores a fresh CacheSyncTask in cacheTask, so onStop can cancel the latest
     * one.
     */
    private ServiceConnection cacheSvcConn = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            isCacheBound = true;

            // The file names are set on every connection, because each bind may reach a newly
            // created service.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.prefetch("Radio205885_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio205885.this;
            // execute() is called on the main thread here, as ServiceConnection callbacks run
            // there, and AsyncTask requires that.
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            isCacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * The running track-info fetch. onDestroy and the progress dialog's cancel listener cancel it,
     * and the result callbacks clear it when the lookup ends.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Non-null while a track-info request is pending. It is saved in the bundle so onCreate can
     * tell that a fetch was interrupted.
     */
    AudioItem trackInfoItem;
    private CacheSyncTask cacheTask;
    /**
     * Declared volatile so that a write from another thread is visible to the main-thread reads in
     * differsFromLastBadHtml and onSaveInstanceState.
     */
    volatile String lastBad7Html;

    // Request code of a pending permission request and the item it applies to
    private int permissionRequestCode = -1;
    /**
     * A value of -1 in either field means no set-as request is pending. The code clears both
     * together on every outcome.
     */
    private int permissionItemIndex = -1;

    // Local broadcast manager
    private LocalBroadcastManager broadcastManager;
    //endregion

    //region Blinking timer to pulse current time
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each run toggles the time display, so repeated runs make it blink. The stop paths force
        // it visible so it is not left hidden.
        @Override
        public final void run() {
            if (currentTime != null) {
                currentTime.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    //endregion

    //region Position updater
    private Runnable updatePosition = new Runnable() {
        @Override
        public final void run() {
            // Does nothing, and does not reschedule, until the service is known.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 shows 0:00. The seek bar still receives -1, which
                    // ProgressBar clamps to its minimum.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The repost goes through whichever view is present, which is why onStop
                        // removes callbacks from both views.
                        seekBar.postDelayed(updatePosition, 1000);
                    }
                } else {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTime.postDelayed(updatePosition, 1000);
                    }
                }
            }
        }
    };
    //endregion

    //region Main activity lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before onStart, which registers all three receivers on this manager. Local
        // broadcasts stay inside this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio205885_activity_title);

        // With NO_ID the inflated controls keep the id from their own layout instead of taking the
        // stub's.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // A layout without the stub skips the controls. The button lookups below then return null
        // and are skipped as well.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up lazily here and again in updatePlayButton, so either may run
        // first.
        if (buttonPlay == null) {
            buttonPlay = (ImageButton) findViewById(R.id.play);
        }
        if (buttonPlay != null) {
            buttonPlay.setOnClickListener(this);
        }
        if (buttonPause == null) {
            buttonPause = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonPause != null) {
            buttonPause.setOnClickListener(this);
        }
        if (buttonStop == null) {
            buttonStop = (ImageButton) findViewById(R.id.stop);
        }
        if (buttonStop != null) {
            buttonStop.setOnClickListener(this);
        }

        // setHasFixedSize(true) tells RecyclerView that adapter changes do not alter its own size,
        // so it can skip relayout of the list view itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        // appIndex starts at -1 for each new instance, so the default station index is always
        // taken here.
        if (appIndex == -1) {
            appIndex = StationNames.getDefaultIndex(this);
        }

        // True when track info was shown or being fetched before the restart
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // The flag from the bundle feeds both the dialog state and the choice of maximum age
            // for the load below.
            restoringTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBad7Html = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            // A pending fetch also counts as restoring, even when no dialog was showing yet.
            trackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            // setTrackTitle writes statusText again, with the same value, while putting it back on
            // screen.
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenActionReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // Only a fresh launch reads the auto-play extra. After a restart refreshIndexItem stays
        // -1, so the track is not started a second time.
        if (intent != null && savedInstanceState == null) {
            // The launch extra names a track to start once the playlist and service are ready; -1
            // means none.
            refreshIndexItem = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        stopWhenDone = false;

        // When the manager is already loading or expanding, no new request is made. The playlist
        // arrives through PlaylistManagerReceiver once it is registered in onStart.
        if (!Radio205885_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check whether the preset playlist has to be expanded
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio205885_track_types, R.array.Radio205885_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // The age limit is 0 when track info is showing or being restored, and
                // PLAYLIST_MAX_AGE_MILLISECS otherwise. The manager decides from it whether a
                // saved copy is used.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
            } else {
                // Create playlist from preset
                Playlist.PlaylistExpander presetPlaylist = new Playlist.PlaylistExpander(this);
                // The playlist name is its identity for save, load and expand; expandPlaylist uses
                // the same string.
                presetPlaylist.name = "Radio205885/radio_playlist_404187_432666_205885";
                // fromResources returns the expander to use from here on, which is why its result
                // replaces presetPlaylist.
                presetPlaylist = presetPlaylist.fromResources(this, R.array.Radio205885_track_files, R.array.Radio205885_track_titles, R.array.Radio205885_track_descriptions, R.array.Radio205885_track_types);
                presetPlaylist.source = Playlist.PlaylistSource.AUTOMATIC;
                presetPlaylist.shuffleMode = getPlaylistMode();
                presetPlaylist.repeatMode = Playlist.RepeatMode.OFF;
                // The id is the activity's class name. The download-and-play action later sends it
                // to the service as the playlist id.
                presetPlaylist.id = getClass().getName();
                playlist = presetPlaylist.build();
                // audioService is always null during onCreate, so setupTrackList skips its
                // auto-play branch, and onServiceConnected picks up refreshIndexItem instead.
                setupTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                // After a restart the saved bundle already restored these flags, so they are only
                // recomputed on a fresh start.
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio205885_track_types, R.array.Radio205885_track_files);
            }
            if (Radio205885_PlaylistManager.isExpanding(this)) {
                // The options menu does not exist yet, so this only records the request for
                // onCreateOptionsMenu to replay.
                setProgressActionPending();
            }
        }

        // The hardware volume keys then control the music stream while this screen is visible.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load content ads
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            mLastDisplayRotation = display.getRotation();
        }

        // -1 derives the control colors from the toolbar theme until a swatch arrives.
        applyThemeColor(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read again on every start, so a preference changed on another screen takes effect when
        // this one returns.
        playerType = PodcastPreferences.getPlayerType(this);
        // Guards against binding twice. isServiceStarting stays true until onStop unbinds.
        if (!isServiceBound && !isServiceStarting) {
            isServiceStarting = true;

            Intent svcIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.START", null, this, AudioService.class);
            // AUDIO_PLAYERTYPE goes with every bind and play request. Extras on a bind intent
            // reach the service only through onBind, since bindService delivers no start command.
            svcIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", AUDIO_PLAYERTYPE);
            // BIND_AUTO_CREATE creates the service if it is not running.
            bindService(svcIntent, svcConn, Context.BIND_AUTO_CREATE);
        }
        // Bind to the audio cache service, which the cache connection then syncs.
        if (!isCacheBound) {
            // The cache bind has no starting flag, so only isCacheBound guards against a second
            // bind.
            bindService(new Intent(this, AudioCacheService.class), cacheSvcConn, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start and unregistered in onStop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.Radio205885.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio205885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio205885.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio205885.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio205885.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // On the first start audioService is still null, so this does nothing. After a restart it
        // redraws from the service reference kept since the last connection.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves only expandable playlists, and not while the manager is itself saving or
        // expanding.
        if (playlistIsExpandable && !Radio205885_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            // The cache sync reads activity fields, so it must not keep running after the activity
            // stops.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (isServiceBound) {
            // Unbinding lets the service stop when nothing else keeps it running.
            unbindService(svcConn);
            isServiceBound = false;
            isServiceStarting = false;
        }
        if (isCacheBound) {
            unbindService(cacheSvcConn);
            isCacheBound = false;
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

        // Stop blinking and the progress updates; onServiceConnected starts them again
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTime != null) {
            currentTime.removeCallbacks(updatePosition);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(updatePosition);
        }

        // Cleared so the views are looked up again after restart, and so refreshPlaybackUi
        // rewrites the title.
        trackTitle = null;
        seekBar = null;

        // Collapses the spinner and clears any deferred request, even if an expansion is still
        // running.
        stopProgressAction();
    }

    @Override
    protected void onDestroy() {
        // The fetch is cancelled and the pending item dropped, so no track-info work is tied to
        // the activity after it is destroyed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        // This is the only place in the file where audioService is cleared.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, so the list position and the playlist state are stored before the
        // process can be killed.
        savePlayerState();
        isFinishing = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Re-syncs with the manager's last result: an expanded playlist is expanded again, and a
        // saved one is reloaded within the 24-hour age.
        if (playlistIsExpandable) {
            AdManager.refresh();
            // getStatus reports the manager's last result. Any status other than EXPANDED or SAVED
            // leaves the current list as it is.
            PlaylistStatus status = Radio205885_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // trackInfoItem is written only while a fetch is pending. onCreate treats its presence as
        // a track-info restore.
        if (trackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBad7Html);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll position is read from the live dialog only while it is shown, and the key is
        // written only then; on restore it defaults to 0.
        if (showingTrackInfo && (trackInfoContentView != null)) {
            View scrollView = trackInfoContentView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenActionReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        // statusText holds the last title that was set, so onCreate can put it back before any
        // service broadcast arrives.
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Only the base implementation runs. The activity's own fields were already read from the
     * bundle in onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is kept across a configuration change; onPause clears it again.
        isFinishing = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, the pending set-as request is retried only if
        // access is now granted; otherwise it is dropped.
        if (requestCode == REQUEST_APP_WRITE_SETTINGS_PERMISSIONS) {
            if (canWriteSettings()) {
                // Both values must still be pending. The retry then goes through the storage
                // permission step in requestRingtonePermission.
                if ((permissionRequestCode != -1) && (permissionItemIndex != -1)) {
                    requestRingtonePermission(permissionRequestCode, permissionItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        }
        // The base class sees every result, including the one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads into the same container that onCreate uses, once the base activity signals a
        // delayed load.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    //endregion

    //region Dialog management
    @Override
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The content view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoContentView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // The managed-dialog API creates this dialog once and reuses it, so the content
                // for each showing is filled in onPrepareDialog rather than here.
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoContentView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        // Both closing paths clear the flag, so the dialog is not restored after a
                        // rotation once dismissed.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case DIALOG_GETTING_INFO:
                // Indeterminate, because the fetch reports no progress. Back cancels it, which the
                // listener below handles.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        // Cancelling drops the running fetch and its item. Removing the dialog
                        // makes it be built fresh next time.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section below is shown only when its value is non-empty; otherwise its
                // heading, rule and text are hidden.
                if ((this.showingTrackInfo) && (trackInfoContentView != null)) {
                    TextView titleText = (TextView) trackInfoContentView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or missing title falls back to track_has_no_title. The title
                        // line itself is never hidden.
                        titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistTitle = trackInfoContentView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoContentView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoContentView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistTitle != null) {
                            artistTitle.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistTitle != null) {
                            artistTitle.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumTitle = trackInfoContentView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoContentView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoContentView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumTitle != null) {
                            albumTitle.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumTitle != null) {
                            albumTitle.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearTitle = trackInfoContentView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoContentView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoContentView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearTitle != null) {
                            yearTitle.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearTitle != null) {
                            yearTitle.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    // The shoutcast section holds the multi-line server status built by
                    // showTrackInfoDialog. File tracks set it empty, so it is hidden for them.
                    View shoutcastTitle = trackInfoContentView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoContentView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoContentView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastTitle != null) {
                            shoutcastTitle.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastTitle != null) {
                            shoutcastTitle.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionTitle = trackInfoContentView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoContentView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoContentView.findViewById(R.id.description_text);
                    // Only this branch restores the scroll position, so a track without a
                    // description always opens at the top.
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionTitle != null) {
                            descriptionTitle.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoContentView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after layout, when the description's
                                // height is known. It restores the position saved across a
                                // restart.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionTitle != null) {
                            descriptionTitle.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_INFO:
                // DIALOG_GETTING_INFO starts the fetch each time it is prepared, and it reads
                // trackInfoItem, which the context menu sets just before showDialog.
                final AudioItem currentTrackInfoItem = trackInfoItem;
                if (currentTrackInfoItem != null) {
                    // Live streams query their server. Other items read tags either from a
                    // packaged asset or from the file at their URI.
                    if (currentTrackInfoItem.type.isLiveStream()) {
                        // A stream whose status page failed last time is not fetched again; only
                        // the playlist's own info is shown.
                        if (differsFromLastBadHtml(currentTrackInfoItem.uri)) {
                            trackInfoItem = currentTrackInfoItem;
                            // The listener keeps its own reference to the item, so the dialog
                            // shows the right track even if trackInfoItem changes meanwhile.
                            StreamInfoTask task = new StreamInfoTask(new StreamInfoResultListener(this, currentTrackInfoItem));
                            trackInfoTask = task;
                            task.execute(currentTrackInfoItem.uri);
                        } else {
                            // StreamInfo.empty() makes showTrackInfoDialog leave out the server
                            // section.
                            showTrackInfoDialog(currentTrackInfoItem, StreamInfo.empty());
                        }
                    } else {
                        trackInfoItem = currentTrackInfoItem;
                        TrackInfoLoadedCallback listener = new TrackInfoLoadedCallback(this, currentTrackInfoItem);
                        // Assets are read through a file descriptor; any other item goes to
                        // FileInfoTask by its URI.
                        boolean getFileTags = currentTrackInfoItem.isAsset();

                        if (getFileTags) {
                            MetadataLoader task = new MetadataLoader(listener);
                            trackInfoTask = task;
                            try {
                                String fileName = currentTrackInfoItem.uri;
                                // Asset tracks live under the playlist's audio folder when one is
                                // set. For example, folder "music" with uri "a.mp3" opens
                                // "music/a.mp3".
                                String audioFolder = (playlist != null) ? playlist.folder : null;
                                if ((audioFolder != null) && !"".equals(audioFolder)) {
                                    fileName = audioFolder + "/" + fileName;
                                }
                                // openFd throws IOException for a missing asset, and also for one
                                // stored compressed in the package. Both cases end in the fallback
                                // below.
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fileName);
                                task.execute(assetFileDescriptor);
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    // Posted, so the fallback runs after onPrepareDialog returns
                                    // instead of inside it.
                                    handler.post(new ShowTrackInfoRunnable(this, currentTrackInfoItem));
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(currentTrackInfoItem.uri);
                        }
                    }
                } else if (handler != null) {
                    // Without an item there is nothing to fetch, so the error runnable closes the
                    // progress dialog and shows a toast.
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            default:
                break;
        }
    }
    //endregion

    private SharedPreferences getPlayerPreferences() {
        // Shuffle and repeat choices live in this named file. List position uses the activity's
        // own preferences instead.
        return getSharedPreferences("com.dorvavia.Disco.Radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Saves the list position and the playlist's state to this activity's own preferences.
     * NO_POSITION, as with an empty or unlaid list, is stored as 0.
     */
    private void savePlayerState() {
        if (linearLayoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully on
            // screen.
            int firstVisibleItem = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            // getPreferences uses a file private to this activity class, separate from the shared
            // player preferences file.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        // The playback state is stored by its enum name, and the cursor as an
                        // index in which -1 stands for no current track.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // can be killed after onPause.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The refresh and share items come from this menu resource and are removed below when they
        // are not wanted.
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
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
        // The refresh item exists only for expandable playlists. A spinner requested before the
        // menu was built is started now.
        if (needRefreshAction) {
            // findItem may return null, in which case setProgressActionPending keeps the request
            // deferred.
            mRefreshActionItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                setProgressActionPending();
            }
        } else {
            mRefreshActionItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode rm;

        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.stop:
                // Stop is sent as a start command that carries the service's stop action. Before
                // the first connection this item does nothing.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // handled stays false for shuffle items so the base class also receives them.
            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, null);
                handled = false;
                break;
            // Always shows the no_current_track message; the list is not scrolled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Saving first stores the list position, which setupTrackList scrolls back to once
                // the expanded playlist arrives.
                savePlayerState();
                expandPlaylist();
                reportEvent();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_off:
                // Without a playlist the repeat items are left to the base class.
                if (playlist != null) {
                    rm = Playlist.RepeatMode.OFF;
                    setRepeatMode(rm, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    rm = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(rm, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    rm = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(rm, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, null);
                handled = false;
                break;
            case R.id.share:
                String text = "";
                // The share text prefers the service's now-playing text and the current item's
                // URI. When nothing is available, it falls back to the station name.
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track text counts as no title, so it never ends up in a share
                    // message.
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    // This local shadows the trackInfoItem field, so a pending track-info request
                    // is not affected.
                    AudioItem trackInfoItem = audioService.getCurrentItem();
                    if ((trackInfoItem != null) && trackInfoItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += trackInfoItem.uri;
                    }
                } else {
                    // Without a service track, the local cursor's item is described instead,
                    // already wrapped in listening_to by buildNowPlayingText.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    // The station name is picked by appIndex, which onCreate sets to the default
                    // index.
                    text = getString(R.string.listening_to, StationNames.getName(this, appIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                // The text is sent as plain text to whichever app handles ACTION_SEND.
                startActivity(intent);
                break;
            default:
                handled = false;
                break;
        }
        // Items not handled here go to the base class. A false from it is passed on, and
        // everything else returns true.
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View button) {
        if (button != null) {
            int id = button.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this playlist to the service, taking over whatever it was
                    // playing. Without a playlist, index 0 is sent.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AUDIO_PLAYERTYPE;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", AUDIO_PLAYERTYPE);
                    startService(intent);
                    reportEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop are sent even when the service is playing a different
                    // playlist.
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, the step goes through it; otherwise only
                // the local cursor moves and the list is redrawn.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        // Moving only the local cursor keeps the service's current track when it
                        // is playing something else.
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
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                // The current mode comes from getPlaylistMode, so a saved preference decides which
                // way the toggle flips.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles from off to one track to all tracks and back to off. With no
                // playlist it counts as off, so the first tap selects one track.
                Playlist.RepeatMode newMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (newMode) {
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
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indices come from rows without a position and are ignored.
        if (index < 0) {
            return;
        }
        // The row index is used directly as the playlist index.
        playTrack(index);
        reportEvent();
        getActivityTitleForAnalytics();
    }

    //region Context menu handling
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Rows outside the playlist get no menu. A null item still gets the set-as and share
        // entries, but without track info.
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The item id is the row's playlist index, which onContextItemSelected reads back
                // with getItemId.
                menu.add(CONTEXT_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a device with telephony, as reported by
            // isCellularPhone.
            if (showContextMenuSetAsRingtone && isCellularPhone()) {
                menu.add(CONTEXT_GROUP_SET_AS_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (showContextMenuSetAsNotificationSound) {
                menu.add(CONTEXT_GROUP_SET_AS_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showContextMenuSetAsAlarmSound) {
                menu.add(CONTEXT_GROUP_SET_AS_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showContextMenuShare) {
                menu.add(CONTEXT_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemIndex = item.getItemId();
        // The item id is the playlist index set in populateContextMenu.
        if (menuItemIndex != MENU_ITEM_TRACK) {
            boolean requiresRefresh = false;
            AudioItem track = null;
            int groupId = item.getGroupId();
            switch (groupId) {
                // Each set-as action first needs write-settings access. Without it, the settings
                // screen is offered first, and onActivityResult resumes the request once access is
                // granted.
                case CONTEXT_GROUP_SET_AS_RINGTONE:
                    if (showContextMenuSetAsRingtone) {
                        if (canWriteSettings()) {
                            // With write access already granted, the request goes straight to the
                            // storage permission step.
                            requestRingtonePermission(PERMISSION_REQUEST_FOR_RINGTONE, menuItemIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_FOR_RINGTONE, menuItemIndex);
                        }
                    }
                    break;
                case CONTEXT_GROUP_SET_AS_NOTIFICATION_SOUND:
                    if (showContextMenuSetAsNotificationSound) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(PERMISSION_REQUEST_FOR_NOTIFICATION_SOUND, menuItemIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_FOR_NOTIFICATION_SOUND, menuItemIndex);
                        }
                    }
                    break;
                case CONTEXT_GROUP_SET_AS_ALARM_SOUND:
                    if (showContextMenuSetAsAlarmSound) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(PERMISSION_REQUEST_FOR_ALARM_SOUND, menuItemIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_FOR_ALARM_SOUND, menuItemIndex);
                        }
                    }
                    break;
                case CONTEXT_GROUP_SHARE:
                    if (showContextMenuShare) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            track = playlist.getItem(menuItemIndex);
                            if (track != null) {
                                // A row's share text is built the same way as the options-menu
                                // share when the service has no track.
                                String msg = buildNowPlayingText(track);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, StationNames.getName(this, appIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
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
                case CONTEXT_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        track = playlist.getItem(menuItemIndex);
                        if (track != null) {
                            track.type.isLiveStream();
                            trackInfoItem = track;
                            showDialog(DIALOG_GETTING_INFO);
                        }
                    }
                    break;
                case CONTEXT_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        track = playlist.getItem(menuItemIndex);
                        // Only downloadable items that are not live streams are downloaded. Other
                        // rows reach the break and are still reported as handled.
                        if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
                            // Two separate request codes keep the play PendingIntent and the load
                            // PendingIntent distinct. PendingIntents with the same code and equal
                            // intents would otherwise be matched to each other.
                            int requestCode = IdGenerator.next();
                            // The extras name the track index, player type, playlist id, manager
                            // prefix and, when present, the title, so the service can find the
                            // track without this activity.
                            Playlist currentPlaylist = playlist;
                            String title = track.title;
                            Intent playIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", menuItemIndex);
                            playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", AUDIO_PLAYERTYPE);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio205885_PlaylistManager.getPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TITLE", title);
                            }
                            // The load intent lets playback after the download rebuild this
                            // playlist from its saved file, even if this activity is gone.
                            Intent loadIntent = Radio205885_PlaylistManager.createLoadIntent(this, "Radio205885_playlist.json");
                            playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // download is requested by starting the service with an intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(track.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", track.uri);
                                    downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }
                                reportEvent();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            // A null PendingIntent ends with an error toast, and the item is still
                            // reported as handled.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                case CONTEXT_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        track = playlist.getItem(menuItemIndex);
                        if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
                            // With the cache service bound the track is only queued. The intent
                            // path asks for a download with autoplay off.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(track.uri);
                                return true;
                            }
                            Intent downloadIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                    break;
                case CONTEXT_GROUP_CANCEL_DOWNLOAD:
                    // Cancel has no intent fallback, so it does nothing until the cache service is
                    // bound.
                    if ((playlist != null) && (audioCacheService != null)) {
                        track = playlist.getItem(menuItemIndex);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                            return true;
                        }
                    }
                    break;
                case CONTEXT_GROUP_PLAY_PAUSE:
                    // Pause and stop only act when the chosen row is the current track of the
                    // playlist the service holds.
                    if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                        audioService.playerType = AUDIO_PLAYERTYPE;
                        audioService.setAutoPlayOnLoad(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case CONTEXT_GROUP_STOP:
                    if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                        audioService.playerType = AUDIO_PLAYERTYPE;
                        audioService.setAutoPlayOnLoad(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case CONTEXT_GROUP_RESET:
                    if ((audioService != null) && (playlist != null)) {
                        // The current track is reset in the service as well. For any other track,
                        // only its stored cache progress is cleared.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                            audioService.playerType = AUDIO_PLAYERTYPE;
                            audioService.setAutoPlayOnLoad(false);
                            audioService.replay();

                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(menuItemIndex), 0);
                            }
                            requiresRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(menuItemIndex), 0);
                            requiresRefresh = true;
                        }
                        if (requiresRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CONTEXT_GROUP_DELETE_DOWNLOAD:
                    if (playlist != null) {
                        track = playlist.getItem(menuItemIndex);
                        if (track != null) {
                            // Deleting follows the same bound-or-intent pattern as downloading.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(track.uri);
                                return true;
                            }
                            Intent deleteIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                    break;
                case CONTEXT_GROUP_RESUME:
                case CONTEXT_GROUP_PLAY:
                    // Both resume and play restart through playTrack, which moves the cursor and
                    // sends a play request.
                    playTrack(menuItemIndex);
                    reportEvent();
                    getActivityTitleForAnalytics();
                    break;
                default:
                    // Unknown groups are left to the base class.
                    return super.onContextItemSelected(item);
            }
            // Every known group reports handled, even when its checks failed and nothing was done.
            return true;
        }
        // An item id equal to MENU_ITEM_TRACK skips all the groups and goes straight to the base
        // class.
        return super.onContextItemSelected(item);
    }
    //endregion

    //region Functions to show/hide "Work in progress" message and indeterminate progress action
    private void setProgressActionPending() {
        // Expands the refresh item's action view now when the menu exists. Otherwise the request
        // is remembered for onCreateOptionsMenu.
        if (mRefreshActionItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(mRefreshActionItem);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Collapses the action view when the menu exists, and always clears the deferred request, so a
     * later menu build does not restart the spinner.
     */
    private void stopProgressAction() {
        if (mRefreshActionItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(mRefreshActionItem);
        }
        startProgressWhenActionReady = false;
    }
    //endregion

    //region Handle shuffle and repeat mode
    private void setPlaylistMode(Playlist.ShuffleMode mode, @Nullable String toastText) {
        // The mode goes to this screen's list, to the service's list and to preferences. When both
        // lists are the same object, the second write repeats the first.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist currentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu items pass null, so only the indicator taps show a toast.
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Repeat goes through the service method rather than its playlist field, then is mirrored
     * locally and stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, @Nullable String toastText) {
        if (audioService != null) {
            // The service is updated even when it is playing a different playlist.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    // The mode comes from the playlist, else from the service, else SEQUENTIAL
    private Playlist.ShuffleMode getPlaylistMode() {
        // A stored preference wins. Only without one does the method fall back to the playlist,
        // then the service, then SEQUENTIAL. For example, a stored SHUFFLE is returned even when
        // the playlist is sequential. Stored values come from mode.name() in setPlaylistMode,
        // which valueOf reads back.
        String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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
    //endregion

    private void refreshPlaybackUi() {
        // Only draws state when the service plays this playlist. The title is written only when
        // the view reference was cleared, which happens in onStop and playTrack.
        if ((audioService != null) && isPlayingThisPlaylist()) {
            // Without a track only the time is reset to 0:00, and the title is left alone.
            if (audioService.hasTrack()) {
                if (trackTitle == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                // A position of -1 shows 0:00.
                setCurrentTime((position != -1) ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying()) {
                    if (currentTime != null) {
                        // Starts the once-per-second position poll; it stops rescheduling itself
                        // when playback stops.
                        currentTime.postDelayed(updatePosition, 1000);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }

            // The button state follows isPlaying even when no track is loaded.
            updatePlayButton(audioService.isPlaying());
        }
    }

    //region Notification handling
    private void showToast(String msg) {
        // One Toast is reused so a new message replaces the previous one instead of queueing.
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Shows a two-button confirmation. The back key reaches onCancelListener rather than the click
     * listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        // The same listener handles both buttons and tells them apart by the button code.
        builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    //endregion

    //region Set current track title and currently playing time
    private void setCurrentTime(String timeText) {
        // The view is looked up on first use and then kept, unlike trackTitle and seekBar, which
        // onStop clears.
        if (currentTime == null) {
            currentTime = (TextView) findViewById(R.id.time_current);
        }
        if (currentTime != null) {
            currentTime.setText(timeText);
        }
    }

    /**
     * Moves the playlist cursor before reading the row, so the service starts from the chosen
     * index. If the service is not bound yet, it is bound with the same play intent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

        AudioItem trackToPlay = null;
        if (adapter != null) {
            trackToPlay = adapter.getItem(trackIndex);
        }
        // Nothing is sent when the adapter has no item at this index or no service is known yet.
        if (trackToPlay != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = AUDIO_PLAYERTYPE;
                audioService.setAutoPlayOnLoad(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", trackIndex);
                // The service starts from TRACK_INDEX. The cursor was already moved above, so the
                // two agree.
                startService(intent);
                // Clearing the cached view makes refreshPlaybackUi write the new track's title.
                trackTitle = null;
                if (!isServiceBound) {
                    // isServiceStarting is raised so that onStart does not request a second bind.
                    isServiceStarting = true;
                    bindService(intent, svcConn, Context.BIND_AUTO_CREATE);
                } else {
                    // When already bound, the UI is redrawn at once from the service.
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * The text is kept in statusText even when the view is missing, so it can be restored after a
     * restart.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        // Looked up lazily, since onStop and playTrack clear the reference.
        if (trackTitle == null) {
            trackTitle = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(title);
        }
    }
    //endregion

    //region Method to build "Now playing" text for track sharing UI
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String trackTitle = item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;

                boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
                boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
                boolean hasYear = (trackYear != null) && (trackYear.length() > 0);

                // Worked example: the title Song with album LP, artist Band and year 1999 gives
                // Song (LP, Band, 1999). Without the album it gives Song (Band, 1999), with only
                // the year Song (1999), and with none of them just Song.
                if (hasAlbum || hasArtist || hasYear) {
                    text = trackTitle + " (";
                    if (hasAlbum) {
                        text += trackAlbum;
                        if (hasArtist) {
                            text += ", " + trackArtist;
                        }
                        if (hasYear) {
                            text += ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        text += trackArtist;
                        if (hasYear) {
                            text += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        text += trackYear;
                    }
                    text += ")";
                } else {
                    text = trackTitle;
                }

                // A shareable URI is appended after a space, following the bracketed details.
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // Without a title only the URI is used. With neither, the empty text still goes
                // through listening_to.
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        // Every path returns the text wrapped in the listening_to string.
        return getString(R.string.listening_to, text);
    }
    //endregion

    //region Playlist management
    private void savePlaylist() {
        // The playlist travels to the manager through the static setLoadedPlaylist holder; the
        // intent carries only the file name.
        Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio205885.PlaylistManager.action.SAVE", null, this, Radio205885_PlaylistManager.class);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio205885_playlist.json");
        // The holder is filled before startService, because the manager reads it when it handles
        // the intent.
        Radio205885_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio205885.PlaylistManager.action.LOAD", null, this, Radio205885_PlaylistManager.class);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio205885_playlist.json");
        // The age limit travels as a long. The values passed in this file are 0 and
        // PLAYLIST_MAX_AGE_MILLISECS.
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Builds the preset exactly as onCreate does, with the same name, shuffle, repeat and class
     * name. Both must stay in sync for isSameAs comparisons to match. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        // The application context is used for the intent, because the expansion may outlive this
        // activity.
        Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio205885.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio205885_PlaylistManager.class);
        // Unlike onCreate, no items are read here. The four resource array ids travel in the
        // intent for the manager to read.
        Playlist.PlaylistExpander presetPlaylist = new Playlist.PlaylistExpander(this);
        presetPlaylist.name = "Radio205885/radio_playlist_404187_432666_205885";
        presetPlaylist.source = Playlist.PlaylistSource.AUTOMATIC;
        presetPlaylist.shuffleMode = getPlaylistMode();
        presetPlaylist.repeatMode = Playlist.RepeatMode.OFF;
        presetPlaylist.id = getClass().getName();
        Radio205885_PlaylistManager.setCurrentPlaylist(presetPlaylist.build());
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio205885_track_files);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio205885_track_titles);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio205885_track_descriptions);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio205885_track_types);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio205885_playlist.json");
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner starts after the request is sent and stays on until the expanded or error
        // broadcast arrives.
        setProgressActionPending();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. Then it restores the saved
     * scroll position and may start a track.
     */
    private void setupTrackList() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as its click and context-menu
        // listener. Later calls only swap the list.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio205885));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Sync the entries' cache states with the cache service, when it is there.
        if (audioCacheService != null) {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            // The row saved by savePlayerState, or 0 when none was saved.
            int listIndex = settings.getInt("listIndex", 0);
            if (linearLayoutManager != null) {
                linearLayoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play needs both a playlist and a service. Otherwise the pending index stays for
        // onServiceConnected to use.
        if ((playlist != null) && (audioService != null)) {
            if (refreshIndexItem >= 0) {
                // Here keepPosition tells whether the service already holds this playlist.
                boolean keepPosition = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play only starts when it would not cut into other playback: either the
                // service is stopped, or it is paused on a different playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !keepPosition)) {
                    playTrack(refreshIndexItem);
                }
                // The launch index is consumed even if nothing started, so a later reload does not
                // replay it.
                refreshIndexItem = -1;
            } else {
                // With neither a launch index nor stopWhenDone, the method stops here.
                if (!stopWhenDone) {
                    return;
                }
                boolean keepPosition = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !keepPosition)) {
                    playTrack(0);
                }
            }
            // stopWhenDone is cleared whether or not a track started.
            stopWhenDone = false;
        }
    }

    /**
     * Relies on isSameAs, so a reloaded copy of the same playlist still counts as this one.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Hands a newly loaded playlist to the service, keeping the current track where possible
    private void updateServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // Callers pass the playlist field itself, so this compares the service's list with
                // the new list. When the two are equal, only the playback state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service holding an unrelated list keeps it, and nothing is changed.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only while it still points at the item the
                    // service reports as current. If it does not, the current item is looked up in
                    // the new list, first as an item and then by URI. For example, a track moved
                    // from index 3 to index 5 by an expansion is found again at 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new playlist's
                    // cursor unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the saved playlist reflects whether the service
                // was playing, paused or stopped.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Every path that reaches here points the service at the new list, even when it held
            // none before.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AUDIO_PLAYERTYPE;
        }
    }
    //endregion

    //region Update audio service and cache service info
    private boolean cacheFileExists(String fileName) {
        // False without a cache service, or with a null or empty name. Otherwise the service maps
        // the name to a path, and the file at that path is checked on disk.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Pause shows only while playing this playlist; play and pause are never visible together.
     */
    private void updatePlayButton(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        // Both buttons are looked up lazily, so this works whether or not onCreate found them.
        if (buttonPlay == null) {
            buttonPlay = (ImageButton) findViewById(R.id.play);
        }
        if (buttonPlay != null) {
            if (showPause) {
                buttonPlay.setVisibility(View.GONE);
            } else {
                buttonPlay.setVisibility(View.VISIBLE);
            }
        }
        if (buttonPause == null) {
            buttonPause = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonPause != null) {
            if (showPause) {
                buttonPause.setVisibility(View.VISIBLE);
            } else {
                buttonPause.setVisibility(View.GONE);
            }
        }
    }
    //endregion

    //region Retrieving and displaying metadata
    private boolean differsFromLastBadHtml(String uri) {
        // A null URI counts as not differing, so no stream fetch is started for it.
        return (uri != null) && !uri.equals(lastBad7Html);
    }

    /**
     * Clears the fetch state at once. The dialog swap is posted to the handler so it runs on the
     * main thread even when a task calls back.
     */
    private void showTrackInfoDialog(final AudioItem item, final StreamInfo streamInfo) {
        // Cleared at once, so a new request can start before the posted dialog swap runs.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than only dismissed, so the next
                    // request builds a fresh one.
                    removeDialog(DIALOG_GETTING_INFO);

                    // The check is a reference comparison with StreamInfo.empty(), which callers
                    // pass when no server data exists.
                    if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
                        // Worked example: an item titled Station with the server song Tune gives
                        // Station, two line breaks, then Tune. An empty server song leaves just
                        // Station.
                        String lineBreak = System.getProperty("line.separator");
                        // Append the server's title, if it has one, to the title from the playlist.
                        trackInfoTitle =
                                streamInfo.getSongTitle().length() > 0 ? item.title + lineBreak + lineBreak +
                                        streamInfo.getSongTitle() : item.title;
                        // A non-zero status reads as online; the listener counts and bitrate
                        // follow, one per line.
                        trackInfoShoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak +
                                getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineBreak +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineBreak +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineBreak +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // File tags do not apply to a stream, so artist, album and year are emptied.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The dialog opens at the top of its text.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // All the fields are set before showDialog, since onPrepareDialog reads them
                    // while showing the dialog.
                    showDialog(DIALOG_TRACK_INFO);

                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }
    //endregion

    //region Permission management
    private void requestRingtonePermission(int requestCode, int itemIndex) {
        // The request is stored first, because the dialog and permission answers arrive after this
        // method returns.
        permissionRequestCode = requestCode;
        permissionItemIndex = itemIndex;

        // Writing the sound file needs external storage permission. When it is already granted,
        // the sound is saved at once and the pending request is cleared.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only after the user has declined once. Otherwise the
            // system prompt is shown directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored code is used here, because the dialog answer comes
                                // after this method has returned.
                                ActivityCompat.requestPermissions(Radio205885.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                });
            } else {
                // The system prompt answers through onRequestPermissionsResult with this request
                // code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Any other request code saves nothing but still clears the pending request.
            switch (requestCode) {
                case PERMISSION_REQUEST_FOR_RINGTONE:
                    saveToRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_FOR_NOTIFICATION_SOUND:
                    saveToRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_FOR_ALARM_SOUND:
                    saveToRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionItemIndex = -1;
        }
    }

    /**
     * Before API 23 write-settings access needs no runtime grant, so this returns true.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Called only when canWriteSettings is false, which can happen only on API 23 and later.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        permissionItemIndex = itemIndex;
        // A positive answer opens the system screen for this package, and onActivityResult picks
        // up the result. Any other answer drops the pending request.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI tells the system screen which app's write-settings
                        // switch to show.
                        intent.setData(Uri.parse("package:com.dorvavia.Disco.Radio"));
                        // The result comes back to onActivityResult under
                        // REQUEST_APP_WRITE_SETTINGS_PERMISSIONS.
                        startActivityForResult(intent, REQUEST_APP_WRITE_SETTINGS_PERMISSIONS);
                        break;
                    default:
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array counts as denied.
        switch (requestCode) {
            case PERMISSION_REQUEST_FOR_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // The stored item index is used, because the result callback carries only the
                    // request code.
                    saveToRingtone(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_FOR_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    saveToRingtone(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_FOR_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    saveToRingtone(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared for every code, including unknown ones passed to the base
        // class.
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }
    //endregion

    //region Set tint and color of icons and text after determining background color
    private void applyThemeColor(int defaultColor) {
        // With -1 the icon color comes from the toolbar theme's text color, and it stays unchanged
        // when the theme cannot be resolved. Any other value is used directly.
        if (defaultColor == -1) {
            int themeId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            iconColor = defaultColor;
        }
        accentColor = iconColor;

        int themeId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), iconColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN replaces the icon's opaque pixels with iconColor and keeps the icon's shape.
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }
    //endregion

    @SuppressLint("NewApi")
    private boolean isCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone, so only a device that reports
        // PHONE_TYPE_NONE is treated as having no telephony.
        boolean result = (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return result;
    }

    //region Save file as ringtone, notification sound, or alarm sound
    private void saveToRingtone(int itemIndex, int ringtoneType) {
        // External storage must be mounted. Live streams are refused for any type. Ringtones are
        // refused on devices without telephony, while notification and alarm sounds are still
        // allowed there.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // An invalid index gives null, which ends in the could-not-get-item toast.
                AudioItem trackInfo = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (trackInfo != null) {
                    if (trackInfo.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isCellularPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the item, the playlist folder (the same folder used to
                        // locate asset tracks for track info) and the sound type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_ITEM", trackInfo);
                        intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Callers pass only the three RingtoneManager types; any other value throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }
    //endregion

    /**
     * Clears the finished track-info task. Called by the track-info callbacks once a lookup ends.
     */
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    /**
     * Starts the track-info dialog at the top of its text.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the item whose track info was being fetched, so it is no longer saved as pending.
     */
    void clearPendingTrackInfoItem() {
        trackInfoItem = null;
    }

    /**
     * Receives a live stream's info for one item: shows it, and records a URL whose status page
     * failed so it is not fetched again.
     */
    static final class StreamInfoResultListener implements StreamInfoTask.ResultListener {
        /**
         * Holds the activity and the item for as long as the task keeps this listener.
         */
        final Radio205885 radio;
        final AudioItem item;

        StreamInfoResultListener(Radio205885 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onResult(StreamInfo info) {
            radio.showTrackInfoDialog(item, info);
        }

        @Override
        public final void onError(String url, int resultCode) {
            // Only result codes -3 and -1 record the url in lastBad7Html; any other error is ignored.
            if (resultCode == StreamInfoTask.ERROR_NO_SERVER || resultCode == StreamInfoTask.ERROR_NOT_STATS_PAGE) {
                // For example, once a URL is recorded, asking for that stream's info again shows
                // only the playlist's own info, while any other URL is still fetched.
                radio.lastBad7Html = url;
            }
        }
    }

    /**
     * Receives a file's or asset's tags for one item and shows them in the track info dialog.
     */
    static final class TrackInfoLoadedCallback implements TrackInfoCallback {
        final Radio205885 radio;
        final AudioItem item;

        TrackInfoLoadedCallback(Radio205885 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // DIALOG_GETTING_INFO is removed first, and all trackInfo fields are set before showDialog(DIALOG_TRACK_INFO).
            radio.removeDialog(DIALOG_GETTING_INFO);
            radio.clearTrackInfoTask();
            // The title always comes from the playlist item, not from the file tags.
            radio.trackInfoTitle = item.title;
            if (info != null) {
                radio.trackInfoArtist = info.artist;
                radio.trackInfoAlbum = info.album;
                radio.trackInfoYear = info.year;
            } else {
                // A null result clears artist, album and year so values from an earlier track are not
                // kept.
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.resetTrackInfoScroll();
            radio.showingTrackInfo = true;
            radio.clearPendingTrackInfoItem();
            radio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Fallback that keeps only the item's title and description and empties every other trackInfo
     * field.
     */
    static final class ShowTrackInfoRunnable implements Runnable {
        final Radio205885 radio;
        final AudioItem item;

        ShowTrackInfoRunnable(Radio205885 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void run() {
            radio.removeDialog(DIALOG_GETTING_INFO);
            radio.clearTrackInfoTask();
            // Same steps as TrackInfoLoadedCallback, except the request is finished before the fields
            // are set.
            radio.clearPendingTrackInfoItem();
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.resetTrackInfoScroll();
            radio.showingTrackInfo = true;
            radio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Posted when track info is asked for without an item.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Radio205885 radio;

        TrackInfoErrorRunnable(Radio205885 radio) {
            this.radio = radio;
        }

        @Override
        public final void run() {
            // Drops dialog 3 and shows a toast; the trackInfo fields stay as they were.
            radio.removeDialog(DIALOG_GETTING_INFO);
            Toast.makeText(radio,
                    R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
}
