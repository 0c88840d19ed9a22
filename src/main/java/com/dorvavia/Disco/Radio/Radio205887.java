/*
 * Runs a radio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * hands playback to a bound AudioService while a bound AudioCacheService keeps per-track cache
 * records. onStart binds both services and registers three local broadcast receivers, and onStop
 * saves the list, cancels the cache sync, unbinds and unregisters, so service callbacks and
 * broadcasts arrive only between those two calls. Playback changes come back as
 * AudioServiceReceiver broadcasts that update the title, time text, seek bar and play/pause
 * buttons. PlaylistManagerReceiver swaps in lists that the playlist manager service has loaded or
 * expanded. Ringtone requests pass write-settings and storage-permission checks before a ringtone
 * service starts, and track info is fetched by background tasks into fields that a dialog shows.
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
 * The activity is its own click listener for the transport buttons and the adapter's item-click
 * and context-menu listener, which is why refreshList passes this three times when it builds the
 * AudioListAdapter.
 */
public class Radio205887 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Registered in onStart for five audio-service actions and removed in onStop. Each broadcast
     * is dropped unless the bound service is playing this activity's own playlist, so news about
     * some other playlist never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // This also returns early before the service is bound, because isPlayingThisPlaylist
            // needs a non-null audioService.
            if (!isPlayingThisPlaylist()) return;

            if ("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.STATE");
                intent.getIntExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant, and NullPointerException when the STATE extra is
                // missing, so the sender must always include a valid state name.
                final AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(stateString);
                switch (audioState) {
                    // While preparing, the title comes from the service, pause is shown instead of
                    // play, any blinking stops, and the position resets to zero so the previous
                    // track's time is not left on screen.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        // Stopping the blink timer can leave the time view hidden mid-blink, so it
                        // is forced visible right after; this is done only when both the timer and
                        // the view exist.
                        if (progressUpdater != null && timeCurrentView != null) {
                            progressUpdater.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up again here because onStop sets the field to
                        // null; the lookup can still give null when the layout has no seek bar,
                        // hence the second check.
                        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (progressUpdater != null && timeCurrentView != null) {
                            progressUpdater.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // The title is cleared only when it is not already the no-track string, so
                        // that text stays on screen after a stop. For example, statusText "Song A"
                        // becomes an empty title.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        // refreshPlaybackUi shows the position and starts the once-a-second poll
                        // in progressRunnable; the blink timer is then stopped so the time stays
                        // steadily visible while playing.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (progressUpdater != null && timeCurrentView != null) {
                            progressUpdater.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused starts the blink timer so the time text flashes; it stops again
                        // on the next Preparing, Stopped or Playing broadcast, or in onStop.
                        updatePlayPauseButtons(false);
                        if (progressUpdater != null) progressUpdater.start();
                        break;
                    default:
                        break;
                }

                // Every state change redraws all rows because the adapter shows per-track state.
                // recyclerView is used without a null check, so it must already be set, as
                // onCreate does.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED".equals(action)) {
                // Both branches show the formatted position from the SEEK_POSITION extra, which
                // defaults to 0 when absent; only moving the seek bar depends on the seek bar
                // existing.
                int position;
                if (seekBar != null) {
                    position = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    position = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT");

                // A missing or empty now-playing text shows the no-track string rather than a
                // blank title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                // If the audio player is stopped and the status text is already something
                // other than "(No current track)", clear out the now-playing text.
                else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                // setTrackTitle also stores the text in statusText, which the Stopped case and
                // later checks compare against the no-track string.
                setTrackTitle(nowPlayingText);
            }
            else if (!"com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dorvavia.Disco.Radio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE");

                // A missing error message leaves the current title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }


    /**
     * Reconciles each playlist entry's cache record with the files on disk and, when the audio
     * service is bound, with what the service is playing, on a background thread. Callers must set
     * radio before execute, as cacheConnection and refreshList do. doInBackground returns whether
     * any record changed, and onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio205887 radio;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            // The playlist and service references are copied into locals once, so a reassignment
            // of the activity fields during the loop does not switch lists mid-pass; the cache
            // service is still read through radio on each use.
            Playlist currentPlaylist = radio.playlist;
            AudioService audioService = radio.audioService;
            boolean updated = false;

            if (currentPlaylist != null && radio.audioCacheService != null) {
                // Queued entries are re-enqueued below only when NetworkState.isDownloadAllowed
                // returns true.
                boolean onMobile = NetworkState.isDownloadAllowed();

                if (audioService != null) {
                    // Audio service is active; also update the playing/streaming/paused states
                    boolean syncToService = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

                    AudioItem currentItem = (syncToService) ? audioService.getCurrentItem() : AudioItem.empty();

                    int n = currentPlaylist.size();
                    // The loop checks isCancelled on each pass, so onStop's cancel(true) ends it
                    // between entries; null entries are skipped.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem ai = currentPlaylist.getItem(i);
                        if (ai == null) continue;

                        String url = ai.uri;
                        boolean isCurrentTrack = ai.isSameAs(currentItem);

                        // Only tracks the cache service already has a record for are adjusted
                        // here; other entries can still get a playing state below.
                        if (radio.audioCacheService.contains(url)) {
                            CacheItem cacheItem = radio.audioCacheService.getItem(url);

                            // A pinned entry keeps its pin only while its cache file is present;
                            // losing it clears the pin.
                            if (cacheItem.cached) {
                                if (!radio.hasCacheFile(cacheItem.fileName)) {
                                    radio.audioCacheService.setItemFlag(url, false);
                                    updated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (radio.hasCacheFile(cacheItem.fileName)) {
                                    // This item can be marked as PINNED
                                    radio.audioCacheService.setItemFlag(url, true);
                                }
                                else {
                                    // This item can only be NONE
                                    radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                // Either outcome changes the record, so the list needs a redraw.
                                updated = true;
                            }

                            CacheItem.CacheState newState = cacheItem.state;

                            // A queued, downloadable, non-live entry is handed to enqueueDownload
                            // again while downloads are allowed. This does not set updated, so on
                            // its own it causes no redraw.
                            if (onMobile && newState == CacheItem.CacheState.QUEUED) {
                                if (ai.isDownloadable() && !ai.type.isLiveStream()) {
                                    radio.audioCacheService.enqueueDownload(ai.uri);
                                }
                            }
                            else if ((newState == CacheItem.CacheState.PLAYING || newState == CacheItem.CacheState.STREAMING)
                                    && (!syncToService || !isCurrentTrack)) {
                                radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        // The current track's record mirrors the service: playing while streaming
                        // gives STREAMING, other playing gives PLAYING, and paused gives PAUSED.
                        // Any other service state skips to the next entry without touching the
                        // record or the updated flag.
                        if (syncToService && isCurrentTrack) {
                            CacheItem.CacheState newState;

                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()){
                                    newState = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else if (audioService.isPaused()) {
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            else {
                                continue;
                            }

                            radio.audioCacheService.setItemStatus(url, newState);
                            updated = true;
                        }
                    }
                }
                else {
                    // Audio service isn't active, so only check the cached files
                    int n = currentPlaylist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem ai = currentPlaylist.getItem(i);
                        if (ai == null) continue;

                        String url = ai.uri;
                        if (radio.audioCacheService.contains(url)) {
                            CacheItem cacheItem = radio.audioCacheService.getItem(url);
                            if (cacheItem.cached) {
                                // A pinned entry whose file still exists needs no change, so it
                                // moves on without marking an update.
                                if (radio.hasCacheFile(cacheItem.fileName)) continue;

                                radio.audioCacheService.setItemFlag(url, false);
                            }
                            else {
                                // Only DOWNLOADED records are checked against the disk here; every
                                // other state moves on untouched.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;

                                if (radio.hasCacheFile(cacheItem.fileName)) {
                                    radio.audioCacheService.setItemFlag(url, true);
                                }
                                else {
                                    radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            // Reached only after one of the three record changes above, because
                            // each path that changes nothing moves to the next entry first.
                            updated = true;
                        }
                    }
                }
            }
            else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }

            // Boxed because the raw AsyncTask passes an Object to onPostExecute, which unboxes it.
            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object updated) {
            // A cancelled task never redraws; otherwise the rows are redrawn only when at least
            // one record changed.
            if (!isCancelled() && (Boolean)updated && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Handles results from the playlist manager service that loadPlaylist, savePlaylistFile and
     * expandPlaylist start. It is registered in onStart and removed in onStop, so results that
     * arrive while the activity is stopped are not seen here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dorvavia.Disco.Radio.Radio205887.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is decided before playlist is replaced, by comparing the service's list
                // with the old local one. It is true when the service has no list or holds this
                // same playlist, so the new list goes to the service only when it was not playing
                // some other playlist.
                boolean preferAudioServiceList = false;
                if (audioService != null) {
                    Playlist audioListPL = audioService.getPlaylist();
                    preferAudioServiceList = audioListPL == null || audioListPL.isSamePlaylist(playlist);
                }

                // A freshly loaded list keeps the repeat mode of the list it replaces (OFF without
                // one); shuffle comes from getPlaylistMode.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The loaded list is passed through a static holder on the manager, not in the
                // intent; a null there leaves the current playlist unchanged.
                Playlist loadedPlaylist = Radio205887_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's current index and playback state are copied into the new list
                    // before it is shown, so the highlighted row matches what is playing.
                    syncPlaylistWithService(playlist);

                    refreshList();
                    // The loaded list is written straight back to the file with the repeat and
                    // shuffle modes just set on it.
                    savePlaylistFile();

                    // audioService is non-null whenever this flag is true, because the flag is
                    // only set inside the null check above.
                    if (preferAudioServiceList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // If the service is paused on this list, the time text starts blinking again,
                    // as in the Paused broadcast case.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (progressUpdater != null) progressUpdater.start();
                    }
                }
            }
            else if ("com.dorvavia.Disco.Radio.Radio205887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was found, so expand the playlist and request its save.
                expandPlaylist();
            }
            else if ("com.dorvavia.Disco.Radio.Radio205887.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // This is the same handover as for a loaded list, except that the expanded list is
                // not saved here (expandPlaylist already asks the manager to save after expanding)
                // and the playback controls are not refreshed.
                boolean preferAudioServiceList = false;
                if (audioService != null) {
                    Playlist audioListPL = audioService.getPlaylist();
                    preferAudioServiceList = audioListPL == null || audioListPL.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio205887_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshList();

                    if (preferAudioServiceList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh spinner stops even when the manager's holder had no list.
                stopRefreshAnimation();
            }
            else if (!"com.dorvavia.Disco.Radio.Radio205887.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dorvavia.Disco.Radio.Radio205887.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS");
                // A missing status is ignored. A present one must name a PlaylistStatus
                // constant, or valueOf throws.
                if (statusString == null) return;

                // Only ERROR_EXPANDING changes the screen, stopping the spinner that
                // expandPlaylist started; save and load errors change nothing here.
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                }
            }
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
     * The file name sent to the playlist manager for load, save and expand requests, and to
     * createLoadIntent when a download is started with autoplay.
     */
    private final static String Radio205887_PLAYLIST_FILENAME = "Radio205887_playlist.json";
    /**
     * Name given to every playlist this activity builds, whether from resources in onCreate or in
     * expandPlaylist.
     */
    static final String Radio205887_PLAYLIST_KEY = "Radio205887/radio_playlist_404187_432666_205887";

    private static boolean defaultEnabled = true;

    /**
     * Shared by all instances; isParentReachable asks it about this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means unset; onCreate replaces it with StationNames.getDefaultIndex, and both share
     * actions pass it to StationNames.getName for the fallback text.
     */
    int accentColor = -1;
    private int swatchColor;
    /**
     * The last text given to setTrackTitle. It is saved across recreation and compared with the
     * no-track string to decide whether a stop or a text change should blank the title.
     */
    private String statusText;

    /**
     * Set when audioConnection connects and cleared in onDestroy, not in onStop; most callers
     * check it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;

    /**
     * Set when cacheConnection connects; several context-menu actions fall back to starting the
     * cache service with an intent while this is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The most recent cache sync task; onStop cancels the one held here.
     */
    private CacheSyncTask cacheTask;

    private View trackInfoView;
    /**
     * Content for the track info dialog (id 2), filled by showTrackInfo or by the file-tag
     * callback in onPrepareDialog, and saved across recreation in onSaveInstanceState.
     */
    int trackInfoScrollY;
    String  trackTitle,
            trackAlbum,
            trackArtist,
            trackYear,
            trackShoutcast,
            trackDescription;

    /**
     * The item whose info the progress dialog (id 3) is fetching. A non-null value in saved state
     * tells onCreate that a fetch was running, which makes it skip the playlist age check.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Address whose stream stats fetch last failed; isNewHtml refuses to fetch it again. It is
     * saved across recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources can be expanded by the playlist manager. The list is then
     * loaded or expanded through that service and saved in onStop; otherwise onCreate builds it
     * directly.
     */
    private boolean playlistExpandable;
    private boolean startFromFirst;
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, kept only when needRefresh is set. updateProgressFlag expands its
     * action view as a busy indicator and stopRefreshAnimation collapses it.
     */
    private MenuItem refreshItem;
    /**
     * Set when the spinner was asked for before the menu existed; onCreateOptionsMenu starts it
     * once the refresh item is found.
     */
    private boolean progressStartPending;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item; it is set from
     * playlistExpandable in onCreate.
     */
    private boolean needRefresh;

    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSession pendingCache;
    /**
     * Looked up lazily and set to null in onStop, so each user treats it as optional.
     */
    private SeekBar seekBar;

    private TextView timeCurrentView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Both are -1 when no sound request is pending. Otherwise permissionRequestCode is the menu
     * group (1 ringtone, 2 notification, 3 alarm), and pendingRingtoneType holds the playlist
     * index of the chosen track, not a ringtone type.
     */
    private int permissionRequestCode = -1;
    private int pendingRingtoneType = -1;

    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Reused by showToast so a new message replaces the one on screen instead of queuing behind
     * it.
     */
    private Toast toast = null;
    private int themeColor = 0xDFFFFFFF;
    private int toolbarTextColor = 0xDFFFFFFF;

    /**
     * audioBinding is set when bindService is called and cleared only in onStop together with
     * audioBound; onStart binds only when neither is set, so it does not bind twice before the
     * connection callback runs.
     */
    private boolean	audioBound = false,
            audioBinding = false;

    private boolean	ringtoneAllowed = false,
            notificationAllowed = false,
            alarmAllowed = false,
            shareAllowed = true,
            showShareAction = true;

    /**
     * Flips on each blink tick so the time view alternates between visible and invisible.
     */
    private boolean progressToggle = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted through it
     * run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    private int	rotation = -1;

    /**
     * The launch intent's AutoPlayTrack index, or -1. Whichever of refreshList or
     * onServiceConnected plays it first resets it to -1, so it plays at most once.
     */
    private int	autoPlayTrack = -1;

    /**
     * Colours the play, pause and stop icons and the title and time texts. A bg of -1 means no
     * explicit colour: the toolbar theme's text colour is used, and when that theme attribute is
     * missing themeColor keeps its previous value.
     */
    private void applyToolbarColor(int bg) {

        if (bg == -1)
        {
            int titleStyle = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (titleStyle != 0)
            {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, titleStyle));
                bg = themeColor;
            }
        }
        else {
            themeColor = bg;
        }

        toolbarTextColor = themeColor;

        // toolbarTextColor starts as themeColor and is replaced by the theme's accent colour when
        // a toolbar theme exists.
        int titleStyle = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (titleStyle != 0) {
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, titleStyle), themeColor);
        }

        ImageView playIcon;
        playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        playIcon = (ImageView) findViewById(R.id.pause);
        if (playIcon != null) {
            playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView playTitle = (TextView) findViewById(R.id.track_title);
        if (playTitle != null) playTitle.setTextColor(themeColor);
        TextView playTime = (TextView) findViewById(R.id.time_current);
        if (playTime != null) playTime.setTextColor(themeColor);

        playIcon = (ImageView) findViewById(R.id.stop);
        if (playIcon != null) {
            playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Paints the control bar with the swatch background when one is given (bg not -1), then
     * recolours the controls with titleColor, where -1 again falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bg, int titleColor) {
        if (bg != -1) {
            swatchColor = bg;
            LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColor(titleColor);
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service is taken from the binder's reference; the later null checks on
            // audioService cover a null returned from get().
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioBound = true;

            // The controls are refreshed first, then the playlists are reconciled and a pending
            // autoplay may start.
            refreshPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressUpdater != null) progressUpdater.start();
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // An empty service playlist counts the same as having none, so this list is handed
                // over without autoplay.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    // The audio service has no playlist yet, so give it this one
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlayOnLoad(false);
                }
                else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    // Update the playlist from the audioService, which
                    // has the local playlist state
                    playlist = audioServicePlaylist;

                    audioService.playerType = 3;
                    audioService.setAutoPlayOnLoad(false);

                    // Pointing the adapter at the service's list object makes the rows show that
                    // list's current index and state.
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(audioServicePlaylist);
                }

                // A launch-intent track takes priority over startFromFirst; both are one-shot and
                // are cleared once used.
                if (autoPlayTrack >= 0) {
                    // Autoplay track
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromFirst = false;
                }
                else if (startFromFirst) {
                    // Start playback with the first track
                    playTrack(0);
                    startFromFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            audioBound = false;
        }
    };

    /**
     * On binding, sets the cache file names and starts a CacheSyncTask so the list's cache markers
     * match what is on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.prefetch("Radio205887_cache.dat");
            // The task reaches the activity only through its radio field, which must be set before
            // execute.
            cacheTask = new CacheSyncTask();
            cacheTask.radio = Radio205887.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // pendingCache is dropped together with the binding.
            cacheBound = false;
            pendingCache = null;
        }
    };

    /**
     * Blink timer for the time text while paused: each tick shows or hides the view in turn. The
     * Paused broadcast starts it, and other states and onStop stop it.
     */
    private BlinkTimer progressUpdater = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (progressToggle) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                progressToggle = !progressToggle;
            }
        }});

    /**
     * Polls the service position once a second while playing. Each run shows the position and
     * reposts itself only if still playing, so polling ends by itself on pause or stop; a position
     * of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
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
                        // The repost goes to whichever view exists; onStop removes this callback
                        // from both views.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }};

    /**
     * False while unbound or without a local playlist; otherwise isSamePlaylist decides.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True only for a non-empty key whose file, at the path the cache service gives, exists on
     * disk; false while the cache service is unbound.
     */
    private boolean hasCacheFile(String cacheKey) {
        return audioCacheService != null && cacheKey != null && cacheKey.length() > 0
                && new File(audioCacheService.getFilePath(cacheKey)).exists();
    }

    // Carries the audio service's current track and state over to the given playlist,
    // then hands the playlist to the audio service
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Does nothing while unbound or for a null list.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.ensureInitialized();
                // isEqualTo compares the service's list with the playlist field, not newPlaylist;
                // when they are equal the index carry-over is skipped and only the playback state
                // is copied.
                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    // A service list for another playlist is left alone: the method returns
                    // without copying state or handing newPlaylist over.
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's index is used only if the item there is the service's
                    // current item; otherwise that item is looked up in newPlaylist, first as an
                    // item, then by uri. For example, if index 4 holds a different item and the
                    // current one is found at 2, the index becomes 2.
                    int playingIndex = audioServicePlaylist.getCurrentIndex();
                    if (playingIndex == -1
                            || !AudioItem.areSame(audioServicePlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            playingIndex = newPlaylist.indexOf(audioItem);
                            if (playingIndex == -1) {
                                playingIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            playingIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's own current index as it
                    // was.
                    if (newPlaylist.isValidIndex(playingIndex)) {
                        newPlaylist.setCurrentIndex(playingIndex);
                    }
                }
                // The playback state is copied even when the index is not, so the new list shows
                // playing or paused correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onItemClick(int position) {
        if (position < 0) return;

        // playTrack makes the tapped row the playlist's current index and, when bound, starts it
        // in the service.
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row's context menu with the playlist index as each item id and the action as the
     * group id, which onContextItemSelected switches on: 6 track info, 1 ringtone, 2 notification,
     * 3 alarm, 4 share. Ringtone also needs a phone radio; the others follow their allow flags.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) return;

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
	}

    /**
     * Formats "title (artist, album, year)" with only the parts present, adds the uri when it is
     * shareable, and wraps the result in the listening_to string. For example, title Song, artist
     * A, no album and year 1999 give "Song (A, 1999)". Without a title the bare uri is used; with
     * neither, an empty string is formatted.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";

        if (item != null && item.title != null && item.title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveYear = year != null && year.length() > 0;

            text = item.title;
            if (haveArtist || haveAlbum || haveYear) {
                text += " (";

                if (haveArtist) {
                    text += artist;
                    if (haveAlbum) text += ", " + album;
                    if (haveYear) text += ", " + year;
                }
                else if (haveAlbum) {
                    text += album;
                    if (haveYear) text += ", " + year;
                }
                else if (haveYear) {
                    text += year;
                }

                text += ")";
            }
            if (item.hasShareableUri()) {
                // The separating space is added only when there is text before the uri.
                text += (text.length() > 0) ? " " + item.uri : item.uri;
            }
        }
        else if (item != null && item.uri != null && item.uri.length() > 0) {
            text = item.uri;
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so this reports true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Second step of setting a sound. It stores the request so it survives the permission round
     * trip, asks for external storage write permission when not granted (after an explanation
     * dialog when the platform suggests one), and only when already granted sets the sound at
     * once. A permission granted later resumes in onRequestPermissionsResult.
     */
    private void ensureStoragePermissionThenSet(int permissionRequestCode, int itemIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingRingtoneType = itemIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK requests the permission with the stored code; cancel, any other
                        // button, and the cancel listener all drop the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio205887.this.permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio205887.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio205887.this.permissionRequestCode);
                                break;
                            default:
                                Radio205887.this.permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio205887.this.permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }
        }
        else {
            // The request code also names the sound kind: 1 ringtone, 2 notification, 3 alarm. Any
            // other code sets nothing, but the pending state is still cleared.
            switch (permissionRequestCode) {
                case 1:
                    setRingtoneForItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.permissionRequestCode = -1;
            this.pendingRingtoneType = -1;
        }
    }

    /**
     * Reports a phone radio unless the device says PHONE_TYPE_NONE; a missing telephony service
     * counts as having one.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Preferences that hold PLAYLIST_MODE and REPEAT_MODE. They are separate from getPreferences,
     * which refreshList and savePlaylistState use for the scroll row and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dorvavia.Disco.Radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Asks the playlist manager service to load the saved file, passing maxAgeMS as the maximum
     * age: 0 from onCreate when the age check is skipped, one day otherwise. The answer comes back
     * to the playlist receiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMS) {
        Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio205887.PlaylistManager.action.LOAD", null, this, Radio205887_PlaylistManager.class);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", Radio205887_PLAYLIST_FILENAME);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(intent);
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        // Request 50 is the write-settings screen opened by requestWriteSettings. The result code
        // is ignored and access is checked again; when granted and a request is still pending, the
        // flow goes on to the storage permission step, otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
                    ensureStoragePermissionThenSet(permissionRequestCode, pendingRingtoneType);
                }
            }
            else {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play, pause and stop go to the service as start
     * intents and do nothing while unbound; previous and next drive the service only when it plays
     * this list, otherwise they move the local current index.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;

        int id = v.getId();

        if (id == R.id.play) {
            // PLAY SELECTED TRACK
            if (audioService != null) {
                // Play first gives the service this activity's list, so it always starts this
                // playlist, then sends the current index (0 when there is no list).
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                // Signal that it should start playing
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                int currentTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", currentTrack);
                playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);

                startService(playIntent);
                eventName();
                getActivityTitleForAnalytics();
            }
        }

        else if (id == R.id.pause) {
            // PAUSE SELECTED TRACK
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }

        else if (id == R.id.stop) {
            // STOP SELECTED TRACK
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }

        else if (id == R.id.prev) {
            // PREVIOUS TRACK
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            else if (playlist != null) {
                // Without the service on this list, stepping only moves the highlighted row;
                // nothing starts playing.
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else if (id == R.id.next) {
            // NEXT TRACK
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else if (id == R.id.indicator_shuffle) {
            // SHUFFLE
            Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
            if (getPlaylistMode() == newMode) {
                newMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(newMode, getString(R.string.audio_shuffle_is_on));
            }
            else {
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(newMode, getString(R.string.audio_shuffle_is_off));
            }
        }

        else if (id == R.id.indicator_repeat) {
            // REPEAT
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index and the group id the action. Actions that return
        // inside the switch skip the analytics calls at the end; only START DOWNLOAD and
        // PLAY/SELECT break out to them.
        int playlistIndex = item.getItemId();
        if (playlistIndex == -1) return super.onContextItemSelected(item);

        Intent shareIntent = null;
        boolean playPositionChanged = false;

        switch (item.getGroupId()) {
            case 6: // TRACK INFO
                boolean isStream;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(playlistIndex);
                    if (audioItem != null) {
                        isStream = audioItem.type.isLiveStream();

                        // Stores the item and opens the progress dialog (id 3); onPrepareDialog
                        // then starts the fetch for pendingItem.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            case 1: // RINGTONE
                if (ringtoneAllowed) {
                    // Sound actions need write-settings access first; without it
                    // requestWriteSettings asks, and onActivityResult resumes after the settings
                    // screen returns.
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(1, playlistIndex);
                    }
                    else {
                        requestWriteSettings(1, playlistIndex);
                    }
                }
                return true;
            case 2: // NOTIFICATION SOUND
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(2, playlistIndex);
                    }
                    else {
                        requestWriteSettings(2, playlistIndex);
                    }
                }
                return true;
            case 3: // ALARM SOUND
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(3, playlistIndex);
                    }
                    else {
                        requestWriteSettings(3, playlistIndex);
                    }
                }
                return true;
            case 4: // SHARE TRACK
                if (shareAllowed) {
                    String shareText;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(playlistIndex);
                        if (audioItem != null) {
                            shareText = buildListeningText(audioItem);
                            // A zero-length text falls back to the station name chosen by
                            // accentColor.
                            if (shareText.length() == 0) {
                                String stationName = StationNames.getName(this, accentColor);
                                shareText = getString(R.string.listening_to, stationName);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            case 11: // START DOWNLOAD
            {
                if (playlist == null) return true;
                AudioItem audioItem = playlist.getItem(playlistIndex);
                // Live streams and items that cannot be downloaded are ignored.
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) return true;

                // A fresh request code per call keeps each track's autoplay PendingIntent
                // distinct, because PendingIntent matching ignores extras such as TRACK_INDEX.
                int requestID = IdGenerator.next();
                Playlist pl = playlist;
                Intent activityIntent;

                String itemTitle = audioItem.title;

                // The play intent for this track is wrapped in a PendingIntent and given to the
                // cache service, so the track can be played once its download finishes.
                activityIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.PLAY", null, this, AudioService.class);
                activityIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", playlistIndex);
                activityIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);

                if (pl != null)
                    activityIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_ID", pl.id);
                activityIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio205887_PlaylistManager.getPrefix());

                if (itemTitle != null && !itemTitle.isEmpty()) {
                    activityIntent.putExtra("com.dorvavia.Disco.Radio.extra.TITLE", itemTitle);
                }

                Intent loadIntent = Radio205887_PlaylistManager.createLoadIntent(this, Radio205887_PLAYLIST_FILENAME);
                activityIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                PendingIntent autoplayPendingIntent = PendingIntent.getService(this, requestID, activityIntent, 0);
                // Without a PendingIntent the download is not started and an error toast is shown.
                if (autoplayPendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }

                // A bound cache service gets a direct call; otherwise the same download is
                // requested by starting the cache service with extras.
                if (audioCacheService != null) {
                    audioCacheService.download(audioItem.uri, false, true, autoplayPendingIntent);
                }
                else {
                    Intent serviceIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
                    serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", true);
                    serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                    startService(serviceIntent);
                }
                break;
            }
            case 12: // QUEUE FOR DOWNLOAD
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(playlistIndex);
                    // Queuing applies to the same downloadable, non-live items as starting a
                    // download, but without autoplay.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri);
                        }
                        else {
                            Intent serviceIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                return true;
            }
            case 13: // CANCEL DOWNLOAD
                // Cancelling needs the bound cache service; nothing is sent while it is unbound.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(playlistIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case 14: // PLAY TRACK
            case 15: // SELECT
                // Play and select both go through playTrack, which also makes the row current.
                playTrack(playlistIndex);
                break;
            case 16: // PAUSE
                // Pause and stop act only on the row that is the current track of the list the
                // service is playing; any other row is ignored.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlayOnLoad(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;
            case 17: // STOP
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlayOnLoad(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            case 18: // RESET
                // Rewinds a track: the service's current track of this list is replayed and its
                // saved progress zeroed, while any other row only has its saved progress zeroed,
                // which needs the cache service. The list redraws only if something changed.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlayOnLoad(false);
                        audioService.replay();

                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(playlistIndex), 0);
                        }

                        playPositionChanged = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getUri(playlistIndex), 0);
                        playPositionChanged = true;
                    }

                    if (playPositionChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19: // DELETE
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(playlistIndex);
                    if (audioItem != null) {
                        // A bound cache service deletes directly; otherwise a DELETE intent starts
                        // the cache service for this uri.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                        else {
                            Intent serviceIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }

        eventName();
        getActivityTitleForAnalytics();
        return true;
    }

    private static String eventName() {
        // Returns "radio_event", built by lowercasing "Radio" and adding the suffix.
        String radio = "Radio";
        String lowerCase = radio.toLowerCase();
        return lowerCase + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio205887_activity_title);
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
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared parentChecker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the views, restores dialog and flag state, then gets a playlist in one of three
        // ways: wait for a load or expand already running in the manager, ask the manager to load
        // the saved list, or build it from resources directly when the list is not expandable.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio205887_activity_title);

        // Adjust layout
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The control bar is a ViewStub replaced by the radio controls layout;
            // setInflatedId(-1) gives the inflated view no id, and the stub is hidden when
            // inflation returns null.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View stubInflated = stub.inflate();
            if (stubInflated == null) stub.setVisibility(View.GONE);
        }

        // Set up the "play" button
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        // Buttons are looked up only when unset; updatePlayPauseButtons uses the same lazy lookup.
        if (playButton != null) playButton.setOnClickListener(this);

        // Set up the "pause" button
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        // Set up the "stop" button
        if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without a check, so the layout must contain R.id.recycler; many
        // other methods rely on it being set.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) accentColor = StationNames.getDefaultIndex(this);

        boolean isRunning = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match onSaveInstanceState exactly, including LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                // A saved pending item means a fetch was running; isRunning then makes the load
                // below skip the age check.
                isRunning = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Check if an action item was waiting for its icon to be shown
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            // Check if the action item needs to be shown
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            // Check if the playlist can be expanded
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreating the activity does not
        // play the track again.
        if (launchIntent != null && savedInstanceState == null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);

            launchIntent.getBooleanExtra("fromNotification", false);
        }
        startFromFirst = false;

        // While a load or expand is running, no new request is sent; the result arrives through
        // the playlist receiver once it is registered.
        if (Radio205887_PlaylistManager.isLoadingOrExpanding(this)) {
            // We are either loading the playlist or expanding it,
            // so wait here for either the playlist to be loaded or
            // expansion to complete.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio205887_track_types, R.array.Radio205887_track_files);
                needRefresh = playlistExpandable;
            }
            // Only expansion shows the refresh spinner; a running load does not.
            if (Radio205887_PlaylistManager.isExpanding(this)) {
                updateProgressFlag();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio205887_track_types, R.array.Radio205887_track_files);

            if (playlistExpandable) {
                // Set this flag to enable the progress start in action bar creation
                needRefresh = true;

                // Skip the age check when track info was being shown or fetched
                boolean canIgnoreAge = showingTrackInfo || isRunning;
                // One day in milliseconds
                long statusAge = (canIgnoreAge) ?  0 : 86400000L;

                // The answer arrives in PlaylistManagerReceiver, which swaps in the loaded list or
                // expands when none was saved.
                loadPlaylist(statusAge);
            }
            else {
                // Build the playlist from the local resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = Radio205887_PLAYLIST_KEY;
                Playlist.PlaylistExpander expander = builder.fromResources(
                        this,
                        R.array.Radio205887_track_files,
                        R.array.Radio205887_track_titles,
                        R.array.Radio205887_track_descriptions,
                        R.array.Radio205887_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                // The id is the activity's class name, as in expandPlaylist, so lists built either
                // way carry the same name, source, modes and id.
                expander.id = this.getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        }

        // Allow volume keys to control the streaming music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this load into the same layout.
        AdManager.loadContentAd(this, layout);

        // Get the initial rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Two managed dialogs: 3 is the cancellable spinner shown while track info is fetched, and
        // 2 is the info dialog whose view is kept in trackInfoView for onPrepareDialog to fill.
        // Closing dialog 2 either way clears showingTrackInfo.
        Dialog dialog;

        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling acts only when a task exists; removeDialog drops the managed
                        // dialog so the next showDialog(3) creates and prepares it afresh.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, okListener)
                        .setOnCancelListener(cancelListener)
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is pinned to the action bar when showShareAction is set and removed otherwise.
        if (showShareAction) {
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

        // The refresh item is kept only when needRefresh is set and, if a spinner was asked for
        // earlier, started now that the item exists.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                updateProgressFlag();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info fetch and drops the pending item and the service reference;
        // unbinding is done in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        // Free up this reference
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for handled items. The shuffle items set the mode but still go on to super
        // as unhandled, and the repeat items count as handled only when there is a list.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.refresh:
                // Saves the scroll row and playback state before re-expanding the list from
                // resources.
                savePlaylistState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.share:
                String trackName = "";
                // The share text uses the service's now-playing text plus the current item's
                // shareable uri; without a service track it uses the local current item, and with
                // nothing it uses the station name.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        trackName = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (trackName.length() > 0) trackName += " ";
                        trackName += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackName = buildListeningText(playlist.getCurrentItem());
                }

                if (trackName.length() == 0) {
                    String stationName = StationNames.getName(this, accentColor);
                    trackName = getString(R.string.listening_to, stationName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                startActivity(shareIntent);
                break;
            default:
                handled = false;
                break;
        }

        if (handled) return true;

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the first fully visible row and the playback state each time the activity leaves
        // the foreground.
        savePlaylistState();

        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For dialog 2 it fills the view from the track fields, hiding the heading, line and text
        // of each empty field. For dialog 3 it starts the fetch: stream stats for live streams,
        // tags from an asset or file for other tracks.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Dialog 2 is filled only while showingTrackInfo is set and its view exists.
            if (!showingTrackInfo || trackInfoView == null) return;

            View view;
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
            }

            view = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackArtist != null && trackArtist.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            view = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            view = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            view = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            view = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the view has laid out the new text; it
                    // is restored only when a description is shown.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // An address that failed earlier is not fetched again; the empty StreamInfo
                    // then shows just the title and description.
                    boolean newHtml = isNewHtml(item.uri);
                    if (newHtml) {
                        pendingItem = item;

                        StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(StreamInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // Only codes -3 and -1 keep the url in lastBadHtml.
                                if (errorCode == StreamInfoTask.ERROR_NO_SERVER || errorCode == StreamInfoTask.ERROR_NOT_STATS_PAGE) {
                                    lastBadHtml = url;
                                }
                            }
                        };

                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        // infoTask keeps the task so cancelling the spinner or onDestroy can
                        // cancel it.
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    }
                    else {
                        // This address already failed before, so just show what is known
                        StreamInfo streamInfo = StreamInfo.empty();
                        showTrackInfo(item, streamInfo);
                    }
                }
                else {
                    pendingItem = item;

                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // The file's tags fill artist, album and year; tags that could not be
                            // read (null) leave them blank.
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                            trackTitle = item.title;
                            trackArtist = info != null ? info.artist : "";
                            trackAlbum = info != null ? info.album : "";
                            trackYear = info != null ? info.year : "";
                            trackShoutcast = "";
                            trackDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };

                    // Assets are opened relative to the playlist's folder when it has one: uri
                    // a.mp3 with folder music opens music/a.mp3.
                    if (item.isAsset()) {
                        MetadataLoader metadataTask = new MetadataLoader(listener);
                        infoTask = metadataTask;
                        try {
                            String url = item.uri;
                            String parentFolder = (playlist != null) ? playlist.folder : null;
                            if (parentFolder != null && !"".equals(parentFolder)) {
                                url = parentFolder + "/" + url;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(url);
                            metadataTask.execute(afd);
                        }
                        catch (IOException e) {
                            // On a failed open the spinner is closed and an error toast shown
                            // through the handler, which keeps those calls on the main thread.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            if (uiHandler != null) uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    Toast.makeText(
                                            Radio205887.this,
                                            getString(
                                                    R.string.error_loading_asset,
                                                    item.uri,
                                                    getString(R.string.error_could_not_load_track_info)
                                            ),
                                            Toast.LENGTH_LONG
                                    ).show();
                                }
                            });
                        }
                    }
                    else {
                        FileInfoTask fileTask = new FileInfoTask(listener);
                        infoTask = fileTask;
                        fileTask.execute(item.uri);
                    }
                }
            }
            else if (uiHandler != null) uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    Toast.makeText(Radio205887.this, R.string.error_no_current_track, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Fills the dialog 2 fields from a stream stats result and shows them on the UI thread.
     * Artist, album and year are always blank for streams, and the fetch state is cleared before
     * posting.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        pendingItem = null;

        // Show the track info on the UI thread
        if (uiHandler != null) uiHandler.post(new Runnable() {
            @Override
            public final void run() {
                removeDialog(3);

                // StreamInfo.empty() is compared by reference and means there are no stream
                // details; only the item's own title and description are shown then.
                if (info != null && info != StreamInfo.empty()) {
                    String lineSep = System.getProperty("line.separator");
                    String name = info.getSongTitle();
                    // A non-empty song title is appended after a blank line: title "Station" with
                    // song "Tune" gives "Station", an empty line, then "Tune".
                    trackTitle = (name.length() > 0) ? item.title + lineSep + lineSep + name : item.title;
                    // A non-zero status reads as online. The listener, peak, maximum and
                    // bitrate lines follow, one per line.
                    trackShoutcast = getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline
                    );
                    trackShoutcast += lineSep
                            + getString(
                            R.string.metadata_current_listeners,
                            info.currentListeners,
                            info.uniqueListeners
                    )
                            + lineSep
                            + getString(
                            R.string.metadata_peak_listeners,
                            info.peakListeners
                    )
                            + lineSep
                            + getString(
                            R.string.metadata_max_listeners,
                            info.maxListeners
                    )
                            + lineSep
                            + getString(
                            R.string.metadata_bitrate,
                            info.bitrate
                    );
                }
                else {
                    trackTitle = item.title;
                    trackShoutcast = "";
                }
                trackArtist = "";
                trackAlbum = "";
                trackYear = "";
                trackDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);

                isNewHtml(item.uri);
            }
        });
    }

    /**
     * True for any non-null address other than the last failed one; only one failed address is
     * remembered, so an older one is fetched again once a different address fails.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the ringtone, notification and alarm requests made by
        // ensureStoragePermissionThenSet; when the first result is granted, the sound is set for
        // the stored track index. The pending request is cleared in every case, including codes
        // passed to super.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable lists, coming back re-expands when the manager last expanded, or reloads
        // the saved list with a one-day maximum age when it last saved.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio205887_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Marks a configuration change; onPause clears the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the track info, dialog flags, status text and menu flags that onCreate restores.
        // The scroll offset is read from the view and saved only while the info dialog is up, so
        // otherwise onCreate falls back to 0.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle",		trackTitle);
        outState.putString("TrackInfoAlbum",		trackAlbum);
        outState.putString("TrackInfoArtist",		trackArtist);
        outState.putString("TrackInfoYear",			trackYear);
        outState.putString("TrackInfoShoutcast",	trackShoutcast);
        outState.putString("TrackInfoDescription",	trackDescription);

        // Check if an action item is waiting for its icon to be shown
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);

        // Check if the action item needs to be shown
        outState.putBoolean("NeedRefreshAction", needRefresh);

        // Check if the playlist can be expanded
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binds the audio service with a START intent and the cache service, registers the three
        // local receivers, and refreshes the controls. Each of these is undone in onStop, so
        // service callbacks and broadcasts arrive only while the activity is started.
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!audioBound && !audioBinding) {
            audioBinding = true;

            Intent startIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the audio cache service, which the cache connection then syncs.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Initialize local broadcast receivers
        IntentFilter filter;

        // Receivers are created only when null, and onStop sets all three back to null, so each
        // start registers exactly one of each.
        if (audioReceiver == null) {
            filter = new IntentFilter("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) localBroadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            filter = new IntentFilter("com.dorvavia.Disco.Radio.Radio205887.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio205887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio205887.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio205887.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio205887.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // This does nothing until audioService has been set by onServiceConnected.
        refreshPlaybackUi();
    }

    /**
     * Makes index current in the local list; then, if the adapter has an item there and the
     * service is bound, gives the service this list and starts playback at index. Without the
     * service only the local current index changes.
     */
    private void playTrack(int index) {
        // Assign the current item on the playlist, in case the audio
        // player needs to start with play().
        if (playlist != null) playlist.setCurrentIndex(index);

        // Get an AudioItem from the adapter.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The adapter's item only checks that the index exists; a null item stops before the
        // service is touched.
        AudioItem audioItem = (adapter != null) ? adapter.getItem(index) : null;
        if (audioItem == null) return;

        if (audioService != null) {
            // Assign this playlist to the AudioService instance,
            // then start the audio service.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlayOnLoad(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", index);
            startService(intent);

            // Force it to setTrackTitle again if necessary
            trackTitleView = null;

            // If the binding was lost, it binds again with the play intent; playback itself was
            // already requested by startService.
            if (!audioBound) {
                audioBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Updates the controls only when the service is playing this list: the title if not yet shown,
     * the current time, the once-a-second poll while playing, and the play/pause buttons.
     */
    private void refreshPlaybackUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                int position;
                if (audioService.hasTrack()) {
                    // The title comes from the service only while trackTitleView is unset, which
                    // playTrack and onStop cause by nulling it; otherwise broadcasts keep it
                    // current.
                    if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                    position = audioService.getCurrentPosition();
                    String text = (position != -1) ? TimeFormatter.format(position) : "0:00";
                    setTimeText(text);

                    if (audioService.isPlaying() && timeCurrentView != null) {
                        // Starts the poll in progressRunnable, which then reposts itself while the
                        // service is playing.
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    setTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void setTimeText(String text) {
        // The time view is looked up on first use and kept afterwards.
        if (timeCurrentView == null) timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) timeCurrentView.setText(text);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // savePlaylistFile replaces the manager's current list, so it is not called while the
        // manager is saving or expanding.
        boolean savingOrExpandingPlaylist = playlistExpandable && Radio205887_PlaylistManager.isSavingOrExpanding(this);
        if (playlistExpandable && !savingOrExpandingPlaylist) {
            // Save the current playlist
            savePlaylistFile();
        }

        if (cacheTask != null) {
            // Cancelling makes the sync loop stop at its next isCancelled check and keeps
            // onPostExecute from redrawing.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (audioBound) {
            unbindService(audioConnection);
            // Both flags are cleared so the next onStart binds again.
            audioBound = audioBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Stop blinking and the progress updates; onServiceConnected starts them again
        if (progressUpdater != null) progressUpdater.stop();
        // The poll may be posted on either view, so it is removed from both.
        if (timeCurrentView != null) timeCurrentView.removeCallbacks(progressRunnable);
        if (seekBar != null) seekBar.removeCallbacks(progressRunnable);

        // Nulling these forces fresh lookups and a fresh title on the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Puts the current list in the manager's static holder, then asks the manager to write it to
     * the playlist file.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio205887.PlaylistManager.action.SAVE", null, this, Radio205887_PlaylistManager.class);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", Radio205887_PLAYLIST_FILENAME);
        Radio205887_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the manager service to rebuild the list from the four track resource arrays and save it
     * afterwards. The playlist built from these fields goes into the manager's holder before the
     * request is sent. The result comes back as PLAYLIST_EXPANDED, or as ERROR with
     * ERROR_EXPANDING, and either one stops the spinner started at the end.
     */
    private void expandPlaylist() {
        // Build new playlist from local resources
        Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio205887.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio205887_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = Radio205887_PLAYLIST_KEY;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio205887_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio205887_track_files);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio205887_track_titles);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio205887_track_descriptions);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio205887_track_types);

        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", Radio205887.Radio205887_PLAYLIST_FILENAME);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateProgressFlag();
    }

    /**
     * Shows the current list, creating the adapter on first use, starts a cache sync when the
     * cache service is bound, scrolls to the saved row, and may then start a one-shot autoplay.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new AudioListAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_radio205887
                    )
            );
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // Sync the entries' cache states with the cache service, when it is there.
        if (audioCacheService != null) {
            cacheTask = new CacheSyncTask();
            cacheTask.radio = this;
            cacheTask.execute();
        }

        // Scroll to the row that was saved in onPause()
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {
            boolean sameList;
            if (autoPlayTrack >= 0) {
                // Autoplay track
                sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (!startFromFirst) {
                return;
            }
            else {
                // Start playback with the first track
                sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }

            startFromFirst = false;
        }
    }

    /**
     * Takes the shuffle mode from the local list, else from the service, else from the
     * PLAYLIST_MODE preference, which defaults to SEQUENTIAL. A stored name that is not a
     * ShuffleMode constant makes valueOf throw, and a list whose mode is null returns null.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
            // Get the preference from the current playlist
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            // If there's no playlist, get the preference from the audioService
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
            }
        }

        return shuffleMode;
    }

    /**
     * Saves the top fully visible row for refreshList to scroll back to, plus the list's playback
     * state and current index; playbackState must be non-null because name() is called on it.
     */
    private void savePlaylistState() {
        if (layoutManager == null) return;
        int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

        // List item numbers are 0-based, so use zero if the list control returns -1
        if (firstIndex == -1) firstIndex = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstIndex);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * First step for a sound on API 23 and later: stores the pending request and shows a dialog
     * whose OK opens the system write-settings screen for this package with request code 50, where
     * onActivityResult continues. Cancel, back or any other button drops the request.
     */
    private void requestWriteSettings(int permissionRequestType, final int itemIndex) {
        permissionRequestCode = permissionRequestType;
        pendingRingtoneType = itemIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsIntent.setData(Uri.parse("package:com.dorvavia.Disco.Radio"));
                        startActivityForResult(writeSettingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Sets the shuffle mode on both the local list and the service's list, which can be different
     * objects, saves it under PLAYLIST_MODE, and shows msg when it is non-empty. getPlaylistMode
     * reads the preference back only when there is neither a list nor a service.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String msg) {
        if (playlist != null) playlist.shuffleMode = newMode;
        Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) audioServicePlaylist.shuffleMode = newMode;

        // Save new setting
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name()).commit();
            }
        }
        if (msg != null && msg.length() > 0) showToast(msg);
    }

    /**
     * Repeat mode goes to the service through its setter and to the local list directly, then is
     * saved under REPEAT_MODE; msg is shown only when non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String msg) {
        if (audioService != null) audioService.setRepeatMode(newMode);
        if (playlist != null) playlist.repeatMode = newMode;

        // Save new setting
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name()).commit();
            }
        }
        if (msg != null && msg.length() > 0) showToast(msg);
    }

    /**
     * Final step. It checks, in order, mounted external storage, a list, a valid index, a non-live
     * track, and for ringtones a phone radio, showing a toast for the first failure; then it
     * starts the ringtone service with the item, the list's folder and the type.
     */
    private void setRingtoneForItem(int itemIndex, final int ringtoneType) {
        String externalState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(externalState)) {
            // Only the three RingtoneManager types reach here; ringtoneTypeName throws for any
            // other value.
            final String ringtoneTypeName = ringtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = (playlist.isValidIndex(itemIndex)) ? playlist.getItem(itemIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            final String ringtoneTypeName = ringtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Start service to download audio item,
        // then set it as the desired ringtone
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * statusText is updated even when the view is missing, so saved state and later comparisons
     * use the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The single Toast is created on first use and then reused with new text.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their display strings; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int stringRes;
        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_RINGTONE:
                stringRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringRes = R.string.alarm_sound;
                break;
        }
        String ringtoneTypeName = getString(stringRes);
        return ringtoneTypeName;
    }

    /**
     * Collapses the refresh item's action view and clears a pending start, so a spinner asked for
     * before the menu existed is not started later.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        progressStartPending = false;
    }

    /**
     * Shows either play or pause: pause only while the service is playing this list. For example,
     * with another list playing, a true argument still shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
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
     * Starts the refresh spinner if the menu item exists; otherwise leaves progressStartPending
     * set so onCreateOptionsMenu starts it.
     */
    private void updateProgressFlag() {
        progressStartPending = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressStartPending = false;
        }
    }

}
