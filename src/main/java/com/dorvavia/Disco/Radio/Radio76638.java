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

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the list adapter. setupPlaylistAdapter passes the activity to the
 * AudioListAdapter constructor, so row clicks arrive in onItemClick and context menu requests for
 * rows arrive in onCreateItemContextMenu.
 */
public class Radio76638 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{

    // Constants
    private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
    /**
     * These three codes do double duty: startSetSound receives one as the sound type and also
     * passes it to requestPermissions as the request code, so onRequestPermissionsResult can tell
     * from the code alone whether the grant was for a ringtone (1), a notification sound (2) or an
     * alarm sound (3).
     */
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
    private static final int ALARM_PERMISSION_REQUEST_CODE = 3;
    /**
     * Request code for the system screen that grants permission to modify system settings;
     * onActivityResult matches it and resumes the pending sound change.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog. Dialog
     * ids and permission request codes are separate id spaces, so sharing the value 2 with the
     * notification code causes no clash.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Id of the indeterminate progress dialog; preparing it is what launches the metadata fetch
     * for pendingTrackInfoItem.
     */
    private static final int GET_TRACK_INFO_DIALOG = 3;

    // Static variables
    private static boolean firstRun = true;
    /**
     * Static, so every instance of this screen asks the same checker; isParentReachable is its
     * only user here.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();    // Shared by all activity instances

    // Member variables - tools/helpers
    private Toast toast = null;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and is
     * unregistered and nulled in onStop, so a start after a stop registers a fresh one and
     * repeated starts never register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Listens for the ringtone service's success and error broadcasts.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Listens for the playlist manager's loaded, not-loaded, saved, expanded and error broadcasts
     * and swaps in the resulting playlist.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained at the top of onCreate; onStart and onStop register and unregister all receivers
     * through it, so it must exist before the first onStart.
     */
    private LocalBroadcastManager localBroadcaster;
    /**
     * Replaced by a fresh task each time a sync starts, from the cache connection or from
     * setupPlaylistAdapter, and cancelled in onStop; the task loop checks isCancelled, so
     * cancelling ends the work early.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Created with the no-argument constructor while the activity is constructed on the main
     * thread, so runnables posted to it run on the UI thread; showTrackInfo and the track-info
     * error paths post through it to touch dialogs.
     */
    private final Handler mainHandler = new Handler();

    // Member variables - track info rendering
    private View trackInfoView;
    /**
     * The track info fields hold the texts the track info dialog shows. They are written by
     * setTrackInfo or by the file metadata callback, read by onPrepareDialog, and saved and
     * restored through the instance state bundle so a recreated activity can redraw the dialog
     * without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's ScrollView: captured in onSaveInstanceState while the
     * dialog shows, reset to 0 whenever new info arrives, and applied in onPrepareDialog after
     * layout.
     */
    int trackInfoScrollY;

    // Member variables - track info retrieval
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task, if any. It is cancelled with interruption when the progress
     * dialog is cancelled or the activity is destroyed, and set to null when a result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Set by the stream-info error callback to the html it receives for the no-server and
     * not-stats-page errors. isNewHtml compares an item's URI with it, and a match makes
     * onPrepareDialog open the dialog with StreamInfo.empty() instead of starting another fetch.
     * Volatile, so a write made on one thread is visible to reads on another; it is also saved and
     * restored with the instance state.
     */
    volatile String lastBadHtml;

    // Member variables - UI
    protected RecyclerView recyclerView;
    /**
     * Created in onCreate; savePlaybackState reads the first fully visible row from it and
     * setupPlaylistAdapter scrolls back to that row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The control views are cached on first lookup by findViewById. onStop nulls trackTitleView
     * and seekBar so they are looked up again after a restart, and playTrack nulls trackTitleView
     * because refreshPlaybackUi only fetches a fresh title while that field is null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Non-null only after onCreateOptionsMenu keeps the refresh item; while it is null,
     * updateRefreshAction records the request in progressPending instead of expanding anything.
     */
    private MenuItem refreshMenuItem;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing so onSaveInstanceState
     * can store it; the stop and now-playing handlers compare it with the no_track string.
     */
    private String statusText;
    /**
     * Primary colour from the toolbar swatch, used as the control strip background.
     */
    private int toolbarColor;
    /**
     * Default tint for the controls until applyToolbarColor replaces it with the theme text colour
     * or the swatch accent.
     */
    private int controlColor = 0xDFFFFFFF;
    /**
     * Recomputed by applyToolbarColor from the toolbar theme's accent, falling back to
     * controlColor.
     */
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Visibility the blinker applies on its next tick; each tick applies it and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Stays -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

    // Member variables - state
    boolean showingTrackInfo;
    /**
     * Whether the options menu keeps the refresh item; it follows playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a request to show refresh progress that came before the menu existed;
     * onCreateOptionsMenu replays it and hideRefreshAction clears it.
     */
    private boolean progressPending;
    /**
     * Result of Playlist.isExpandable on the resource arrays. When true the playlist goes through
     * the playlist manager: loaded in onCreate, saved in onStop, and reloaded or re-expanded in
     * onRestart; when false onCreate builds it directly.
     */
    private boolean playlistExpandable;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Request to start track 0 once playlist and service are both present; consumed in
     * onServiceConnected and setupPlaylistAdapter.
     */
    private boolean pendingAutoPlay;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none. It takes precedence over pendingAutoPlay and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    // Member variables - player
    private boolean serviceBound = false;
    /**
     * Set before bindService is called and cleared only in onStop, so onStart does not bind a
     * second time while a bind is still pending; serviceBound itself only turns true when the
     * connection arrives.
     */
    private boolean serviceBindRequested = false;
    /**
     * Set when the cache connection arrives and cleared on disconnect or in onStop; onStart binds
     * again only while it is false.
     */
    private boolean cacheServiceBound;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * The playlist this screen shows. When the bound service already holds the same playlist,
     * onServiceConnected replaces this field with the service's object, so the list and the
     * service then share one instance and its current index.
     */
    private Playlist playlist;
    /**
     * Taken from the binder on connection and nulled in onDestroy; most methods check it for null
     * because it is absent until binding completes.
     */
    private AudioService audioService;
    /**
     * Taken from the binder when the cache connection arrives; CacheSyncTask and the cache menu
     * actions call it directly, and several actions fall back to starting the cache service with
     * an intent while it is null.
     */
    private AudioCacheService audioCacheService;

    // Other member variables
    private CacheSession pendingCacheRequest;
    /**
     * Index of the station whose name is used as the fallback share text; onCreate sets it to the
     * default index while it is still -1.
     */
    int stationId = -1;
    /**
     * Together with the index below, remembers which sound type and which list position the user
     * picked while a permission dialog or the system settings screen is in front; -1 means no
     * request is pending, and every outcome path resets both.
     */
    private int permissionRequestType = -1;
    private int permissionRequestIndex = -1;
    /**
     * These flags gate both the entries added in onCreateItemContextMenu and the handling in
     * onContextItemSelected, so a selection for a disabled entry is ignored.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * Whether the share action is placed on the toolbar; when false onCreateOptionsMenu removes it
     * from the menu.
     */
    private boolean showShareAction = true;

    /**
     * Connection to the playback service. Binding starts in onStart, or in playTrack when the
     * service is not bound.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is cast to ServiceBinder and its serviceRef dereferenced; the result can
            // be null, and the checks below allow for that.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            showsProgress();
            // Brings title, time and play/pause buttons up to date right away, since the service
            // may already be playing when the activity binds.
            refreshPlaybackUi();
            // A service already paused on this playlist gets the blinking time display straight
            // away.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                startBlinking();

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A missing or empty service playlist gets ours. A non-empty service playlist is
                // adopted only when it is the same playlist; a different non-empty one is left
                // alone, so the service keeps what it was playing and nothing is handed over.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Adopt the service's playlist if it's the same as ours
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Adopting the service's instance means index changes made by the service
                        // show in the list, which is why the adapter is switched to the same
                        // object.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlayOnLoad(isCacheEnabled());
                        isCacheEnabled();
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlayOnLoad(isCacheEnabled());
                }
                isCacheEnabled();

                // The explicit track wins over the generic auto-play request; both are cleared, so
                // automatic playback happens at most once per request.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                    return;
                }
                if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Clearing the flag lets playTrack bind again.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; bound in onStart and unbound in onStop.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // Names the current cache file and asks for this screen's own cache file to be
            // prefetched before a sync task reads the entries.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.prefetch("Radio76638_cache.dat");
            // A sync can only do its work once audioCacheService is set, so one is launched as
            // soon as the connection arrives.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio76638.this;
            cacheSyncTask.execute();
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            pendingCacheRequest = null;
            isCacheEnabled();
        }
    };

    // Makes the current time blink while playback is paused
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick shows or hides the time according to blinkVisible and then flips it.
            // Starting from false, the first tick hides the text, the second shows it, and so on;
            // stopBlinking forces it visible again.
            if (timeCurrentView != null)
            {
                if (blinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Reschedules itself every 1000 ms only while the service reports playing, so pausing
            // or stopping ends the loop by itself. A position of -1 means no position is known,
            // and the text then shows 0:00.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                    return;
                }
                // Without a seek bar only the time text is updated, and the next run is posted on
                // the time view instead.
                showsProgress();
                int position = audioService.getCurrentPosition();
                if (position != -1)
                    setTimeText(formatTime(position));
                else
                    setTimeText("0:00");
                if (audioService.isPlaying())
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
            }
        }
    };


    ////////////////////////////////////////////////////////////////////////////
    // Static methods
    ////////////////////////////////////////////////////////////////////////////
    private static String getEventName()
    {
        // Always yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private static String formatTime(int position)
    {
        // Delegates to TimeFormatter with the raw position from the service or from the position
        // broadcast.
        return TimeFormatter.format(position);
    }

    /**
     * These fixed answers act as switches for this screen: cache sync off, progress display on,
     * now-playing text on and, below, caching off.
     */
    private static boolean shouldSyncCache()
    {
        return false;
    }

    private static boolean showsProgress()
    {
        return true;
    }

    private static boolean showsNowPlayingText()
    {
        return true;
    }

    private static boolean isCacheEnabled()
    {
        return false;
    }

    /**
     * Falls back to OFF while no playlist is loaded.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }


    ////////////////////////////////////////////////////////////////////////////
    // Private methods
    ////////////////////////////////////////////////////////////////////////////

    // Builds the "listening to" text for an item: title (artist, album, year) and, if shareable, its URL
    private String getNowPlayingText(AudioItem item)
    {
        // Examples: title "Song", artist "A", year "1999" gives "Song (A, 1999)"; no artist but
        // album "B" and year "2000" gives "Song (B, 2000)"; only a year gives "Song (1999)"; no
        // details gives "Song". An item without a title falls back to its URI, or to an empty text
        // when that is empty too. The result is always passed through the listening_to format
        // string.
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (!hasAlbum)
                    {
                        if (hasYear)
                            details = details + year;
                    }
                    else
                    {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                // The title is non-empty at this point, so a shareable URI is always appended
                // after a single space.
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Records the request, then makes sure write access to external storage is granted before
     * setting the sound. If not granted, it either shows a rationale dialog first or asks straight
     * away, using the type as the request code, and returns; onRequestPermissionsResult picks the
     * flow up again with the stored index. If already granted, the sound is set at once and the
     * stored request cleared.
     */
    private void startSetSound(int type, int index)
    {
        permissionRequestType = type;
        permissionRequestIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog's positive button asks for the permission and keeps the stored
            // request for the result callback; the negative button and cancelling clear it, since
            // no result will follow.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                if (which == DialogInterface.BUTTON_POSITIVE)
                                {
                                    ActivityCompat.requestPermissions(Radio76638.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestType);
                                    return;
                                }
                                permissionRequestType = -1;
                                permissionRequestIndex = -1;
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                permissionRequestType = -1;
                                permissionRequestIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // Maps the request code to the RingtoneManager sound type; an unknown code sets nothing
        // but still clears the request.
        switch (type)
        {
            case RINGTONE_PERMISSION_REQUEST_CODE:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_PERMISSION_REQUEST_CODE:
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_PERMISSION_REQUEST_CODE:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestType = -1;
        permissionRequestIndex = -1;
    }

    /**
     * Asks the playlist manager service to load this screen's saved playlist file, passing the
     * maximum age in milliseconds. PlaylistManagerReceiver listens for the manager's loaded and
     * not-loaded broadcasts. onCreate passes 0 when track info is being shown or fetched and one
     * day otherwise; onRestart passes one day.
     */
    private void loadPlaylistIfStale(long maxAge)
    {
        Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio76638.PlaylistManager.action.LOAD", null, this,
                Radio76638_PlaylistManager.class);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76638_playlist.json");
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Clears the running task and pending item first, so neither onSaveInstanceState nor the
     * progress dialog's cancel handler acts on a finished fetch, then posts the dialog switch to
     * the main handler so it runs on the UI thread even when called from a task callback. The
     * progress dialog is removed before the info dialog opens, and the scroll position starts at
     * the top.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Metadata that is neither null nor the StreamInfo.empty() instance adds the song title
     * after a blank line, plus a block of status, listener and bitrate lines. For example, item
     * "Station" with song "Tune" gives "Station", a blank line, then "Tune". Artist, album and
     * year are blanked, so those sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info)
    {
        String shoutcastText;
        if (info != null && info != StreamInfo.empty())
        {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
            // The status line reads online for any non-zero status; current and unique listeners,
            // peak, maximum and bitrate follow, one per line.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Writes the mode to both the activity's playlist and the service's, as they may be separate
     * objects, and stores its name under PLAYLIST_MODE, which getPlaylistMode reads first; commit
     * writes synchronously. A null or empty message changes the mode silently, as the options menu
     * does, while the shuffle indicator passes a message so a toast confirms it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Same pattern for repeat: the service is told through its setter, the activity's playlist
     * field is updated, and the name is stored under REPEAT_MODE. getRepeatMode reads the playlist
     * field, not this preference.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers the dialog being cancelled, such as by the back key.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when playback is on and the service holds this playlist; in
     * every other case, including the service playing a different playlist, the play button shows.
     * When both views exist, exactly one of the two is visible afterwards.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * A cache entry counts as present only when the cache service is bound, the name is non-empty,
     * and the file at the path the service gives for it exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Returns false for a null URI, so such a live item never starts a stream fetch.
     */
    private boolean isNewHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Stores the request and asks the user to allow changes to system settings. On confirmation it
     * opens the system MANAGE_WRITE_SETTINGS screen for this package, and onActivityResult resumes
     * through startSetSound once canWriteSettings is true; declining or cancelling clears the
     * request.
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
        permissionRequestType = type;
        permissionRequestIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        if (which == DialogInterface.BUTTON_POSITIVE)
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.dorvavia.Disco.Radio"));
                            startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                            return;
                        }
                        permissionRequestType = -1;
                        permissionRequestIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        permissionRequestType = -1;
                        permissionRequestIndex = -1;
                    }
                });
    }

    // Hands the new playlist to the audio service, keeping the current track if the service
    // is playing a compatible playlist.
    private void setCurrentPlaylistFrom(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            // Playlist.ensureInitialized runs before the comparisons. If the service holds a
            // playlist equal to the activity's, the new one only takes over the service's playback
            // state; an unrelated playlist makes the method return without touching the service.
            // The callers in this class store the new playlist in the playlist field first, so the
            // equality check compares against the new playlist as well. With no service playlist,
            // the new one is handed straight over.
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null)
            {
                Playlist.ensureInitialized();
                if (!oldPlaylist.isEqualTo(playlist))
                {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // Find the current track in the new playlist, first by the old index,
                    // then by item, then by URI.
                    int index = oldPlaylist.getCurrentIndex();
                    // The old index is trusted only while its item still matches the service's
                    // current item. Otherwise the item is looked up in the new playlist, then by
                    // URI: a current track that was at index 3 and now sits at 5 is found by
                    // indexOf, and one whose object changed but whose URI did not is found by
                    // indexOfUri. An invalid result leaves the new playlist's index as it was.
                    if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem savedItem = audioService.getCurrentItem();
                        if (savedItem != null)
                        {
                            index = newPlaylist.indexOf(savedItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(savedItem.uri);
                        }
                        else
                            index = -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Copying the playback state lets the list show, for example, Paused for the track
                // the service still holds.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Tell the player service about the newly-valid playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the one on
     * screen instead of queueing another.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A colour of -1 means use the theme: the toolbar theme's text colour becomes controlColor,
     * and if no toolbar theme resolves controlColor keeps its earlier value. Any other colour is
     * used as is. secondaryColor then starts as controlColor and is replaced by the theme's accent
     * when one resolves. Play, pause and stop icons get an SRC_IN tint, and the title and time
     * texts get the colour directly.
     */
    private void applyToolbarColor(int color)
    {
        if (color == -1)
        {
            int themeId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                controlColor = color;
            }
        }
        else
            controlColor = color;

        secondaryColor = controlColor;
        int themeId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (themeId != 0)
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), controlColor);

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(controlColor);
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(controlColor);
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
            stopView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream and, for a ringtone, that the device has telephony; each
     * failing check shows its own long toast and stops. When all pass, SetRingtoneService receives
     * the item, the playlist folder and the RingtoneManager type, and SetRingtoneReceiver listens
     * for its result.
     */
    private void setAsRingtone(int index, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item;
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                else
                    item = null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG)
                .show();
    }

    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * The playlist's current index is set even when the item or the service is missing. With both
     * present, the service gets the playlist and a play intent carrying the index, auto-play on
     * load is switched off, and trackTitleView is nulled so refreshPlaybackUi fetches the new
     * now-playing text. If the service is not bound, the same intent is used to bind and
     * onServiceConnected refreshes the UI when the connection arrives.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlayOnLoad(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * statusText is stored even when the view cannot be found, so the text still reaches the saved
     * state.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Alarm, ringtone and notification types map to their display names; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int nameId;
        if (type != RingtoneManager.TYPE_ALARM)
        {
            switch (type)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        else
            nameId = R.string.alarm_sound;
        return getString(nameId);
    }

    /**
     * Hands the playlist manager an empty seed playlist with the same name, id and modes as
     * onCreate's seed, then asks it through the EXPAND action to fill it from the four resource
     * arrays and save it to this screen's file. The id is the class name, the same value onCreate
     * uses. Refresh progress is shown until the expanded broadcast or an expand error hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio76638.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio76638_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.name = "Radio76638/radio_playlist_404187_432666_76638";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = getClass().getName();
        Radio76638_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio76638_track_files);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio76638_track_titles);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio76638_track_descriptions);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio76638_track_types);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76638_playlist.json");
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshAction();
    }

    /**
     * Creates the adapter on first use and otherwise points it at the current playlist. The list
     * then scrolls to the row stored under listIndex by savePlaybackState, and a new cache sync
     * starts when the cache service is bound. Auto-play is attempted only when both playlist and
     * service exist.
     */
    private void setupPlaylistAdapter()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio76638));
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore the list position
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (audioCacheService != null)
        {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }

        // Start any requested automatic playback
        if (playlist != null && audioService != null)
        {
            // An explicit track is handled first; otherwise the method returns early unless
            // generic auto-play was requested, leaving pendingAutoPlay untouched.
            if (autoPlayTrack >= 0)
            {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on a different playlist. A service paused on this same
                // playlist stays paused, yet autoPlayTrack is still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                if (!pendingAutoPlay)
                    return;
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist)
                    playTrack(0);
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * All audio settings go to one named private preferences file, separate from the activity's
     * own preferences that hold the list position.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.dorvavia.Disco.Radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A saved mode name wins, and valueOf throws IllegalArgumentException if the stored name
     * matches no ShuffleMode. Without a saved name the playlist's mode is used, then the
     * service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row (0 when none is), plus the playlist's playback state name
     * and current index, in the activity's own preferences; nothing is written without a layout
     * manager. Called from onPause and before a refresh.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
                firstVisible = 0;
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service holds this same playlist; it says nothing about whether audio is
     * actually playing.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Forces the time text visible after stopping, since the blinker may have left it hidden.
     */
    private void stopBlinking()
    {
        if (progressBlinker != null && timeCurrentView != null)
        {
            progressBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Below API 23 there is no separate permission for this, so settings always count as writable.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * A missing TelephonyManager is treated as telephony present; only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Shows the refresh progress now, or once the menu item exists
    private void updateRefreshAction()
    {
        boolean pending;
        if (refreshMenuItem != null)
        {
            // Expanding the action view is how progress is shown; hideRefreshAction collapses it
            // again.
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else
            pending = true;
        progressPending = pending;
    }

    /**
     * Looks the seek bar up again if onStop cleared it, then zeroes both the bar and the time
     * text.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressPending = false;
    }

    /**
     * Acts only when the service holds this playlist. The title is fetched from the service only
     * while trackTitleView is null, which is the case on first use, after onStop and after
     * playTrack. While playing, the progress updater is scheduled one second out and then keeps
     * itself going.
     */
    private void refreshPlaybackUi()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getCurrentPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null)
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
            }
            else
                setTimeText("0:00");
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is passed through the manager's static setter before the SAVE intent is sent,
     * since the intent itself carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio76638.PlaylistManager.action.SAVE", null, this,
                Radio76638_PlaylistManager.class);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76638_playlist.json");
        Radio76638_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        if (progressBlinker != null)
            progressBlinker.start();
    }


    ////////////////////////////////////////////////////////////////////////////
    // Overridden base class (AndromoActivity) methods
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0)
            return;

        // Play the track
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    // Needed for forming context menus
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each entry encodes the action as its group id and the row position as its item id;
        // onContextItemSelected switches on the group and uses the item id as the playlist index.
        // Groups used here: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4
        // share.
        if (playlist != null && playlist.isValidIndex(position))
        {
            // Add a submenu header displaying the title of the selected item
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                // The track info entry is offered only for rows that resolve to an item.
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Only add "set as ringtone" if the device has a telephony.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            // Add "set as notification sound" option (if enabled)
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            // Add "set as alarm sound" option (if enabled)
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            // Add "share" option (if enabled)
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio76638_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Respond to results returned by activities we started
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
        {
            // If we've just come back from the app's settings for "modify
            // system settings" permission, see if we got it.  If we have
            // permission, go ahead and set the ringtone.  If not, clear the
            // set ringtone info.
            if (canWriteSettings())
            {
                // Both stored values must still be set; otherwise there is no request to resume.
                if (permissionRequestType != -1 && permissionRequestIndex != -1)
                    startSetSound(permissionRequestType, permissionRequestIndex);
            }
            else
            {
                // Permission was not granted
                permissionRequestType = -1;
                permissionRequestIndex = -1;
            }
        }

        // Handle other results
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        // Disregard click if we are not completely created yet.
        if (v == null)
            return;

        // Each service branch does nothing while the service is not bound, since it needs the
        // service's action names. The shuffle indicator toggles from the persisted mode, so it
        // works without a service.
        int id = v.getId();

        // Play sends the playlist's current index, or 0 without a playlist, together with the
        // player type; the resulting state broadcasts update the buttons.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();

                return;
            }
        }
        else if (id == R.id.pause)
        {
            // Pause and stop change no views here; the service's state broadcasts drive the
            // buttons and the blinking.
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }
        }
        else if (id == R.id.prev)
        {
            // When the service plays this playlist the request is forwarded. Otherwise only the
            // list's current index moves and the list is redrawn, so the highlighted row changes
            // without starting playback.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }
            else
            {
                // Not currently playing
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }
            else
            {
                // Not currently playing
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle mode indicator
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat mode indicator
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
            {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each
                // step confirmed by a toast; without a playlist the cycle starts from OFF.
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // An item id of -1 carries no row position, so the base class handles it.
        if (id == -1)
            return super.onContextItemSelected(item);
        // Groups 6 and 1 to 4 match the entries from onCreateItemContextMenu; groups 11 to 19
        // cover downloading, streaming, playback and deletion of cached copies. Every handled
        // group returns true whether or not anything was done.
        int group = item.getGroupId();
        switch (group)
        {
            // -- Submenu 6: Track info --

            case 6:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        // Stores the item and shows the progress dialog; onPrepareDialog then
                        // starts the actual fetch.
                        pendingTrackInfoItem = audioItem;
                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
                return true;
            }

            // -- Submenu 1: Set as ringtone --

            case 1:
            {
                // Without write-settings access the system screen is requested first, and
                // startSetSound then checks the storage permission, so one request can pass
                // through two prompts.
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                        startSetSound(RINGTONE_PERMISSION_REQUEST_CODE, id);
                    else
                        requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_CODE, id);
                }
                return true;
            }

            // -- Submenu 2: Set as notification sound --

            case 2:
            {
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                        startSetSound(NOTIFICATION_PERMISSION_REQUEST_CODE, id);
                    else
                        requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST_CODE, id);
                }
                return true;
            }

            // -- Submenu 3: Set as alarm sound --

            case 3:
            {
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                        startSetSound(ALARM_PERMISSION_REQUEST_CODE, id);
                    else
                        requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST_CODE, id);
                }
                return true;
            }

            // -- Submenu 4: Share --

            case 4:
            {
                if (shareMenuEnabled)
                {
                    int errorMessageId = 0;
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            // The station name is the fallback when the built text comes back
                            // empty.
                            String text = getNowPlayingText(audioItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        }
                        else
                            errorMessageId = R.string.error_could_not_get_selected_item;
                    }
                    else
                        errorMessageId = R.string.error_no_playlist;

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                    else if (errorMessageId != 0)
                    {
                        // Tell the user about the error
                        Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            }

            // -- Submenu 11: Download or stream item --

            case 11:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    // Only downloadable items that are not live streams qualify.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Generate a unique request code for the pending intent
                        int requestCode = IdGenerator.next();

                        Playlist cacheServicePlaylist = playlist;
                        String cacheServiceRequestTitle = audioItem.title;

                        // The cache service starts the audio service with this intent once the download starts
                        Intent cacheServiceIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.PLAY", null, this, AudioService.class);
                        cacheServiceIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", id);
                        cacheServiceIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);

                        // Add info for restoring the playlist
                        if (cacheServicePlaylist != null)
                        {
                            cacheServiceIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_ID", cacheServicePlaylist.id);
                        }
                        cacheServiceIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio76638_PlaylistManager.getActionPrefix());

                        if (cacheServiceRequestTitle != null && !cacheServiceRequestTitle.isEmpty())
                            cacheServiceIntent.putExtra("com.dorvavia.Disco.Radio.extra.TITLE", cacheServiceRequestTitle);

                        // Create an intent for reloading the playlist from persistent storage
                        Intent loadIntent = Radio76638_PlaylistManager.createLoadIntent(this, "Radio76638_playlist.json");
                        // Each PendingIntent gets its own request code from IdGenerator, because
                        // PendingIntents whose intents differ only in extras and share a request
                        // code resolve to the same token, and with flags 0 the first one's extras
                        // would be reused.
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        cacheServiceIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent cacheServicePendingIntent = PendingIntent.getService(this, requestCode, cacheServiceIntent, 0);
                        if (cacheServicePendingIntent != null)
                        {
                            // A bound cache service is called directly; otherwise the service is
                            // started with a DOWNLOAD intent carrying the same autoplay
                            // PendingIntent, so the work is queued either way.
                            if (audioCacheService != null)
                            {
                                // Download or stream the specified item
                                audioCacheService.download(audioItem.uri, false, true, cacheServicePendingIntent);
                            }
                            else
                            {
                                // Start our AudioCacheService so that we can queue this work
                                Intent intent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", true);
                                intent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT", cacheServicePendingIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            // Tell the user a PendingIntent wasn't available
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            }

            // -- Submenu 12: Queue local download --

            case 12:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Queues the download without autoplay, through the bound service or by
                        // starting it.
                        if (audioCacheService != null)
                            audioCacheService.enqueueDownload(audioItem.uri);
                        else
                        {
                            // Start our AudioCacheService so that we can queue this work
                            Intent intent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            }

            // -- Submenu 13: Cancel download --

            case 13:
            {
                // Cancelling needs a bound cache service; without one nothing happens.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        // Cancel a download in progress
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }

            // -- Submenu 14: Start playback of downloaded file --
            // -- Submenu 15: Play a downloaded stream --

            case 14:
            case 15:
            {
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();

                return true;
            }

            // -- Submenu 16: Pause the item --

            case 16:
            {
                // Pause the specified item if it's the current item of the playlist being played
                if (audioService != null && playlist != null)
                {
                    // Pause and stop act only when the row is the current index of the playlist
                    // the service holds, so a menu on another row cannot affect the playing track.
                    boolean isPlayingThisPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
                    if (isPlayingThisPlaylist)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlayOnLoad(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            }

            // -- Submenu 17: Stop playback --

            case 17:
            {
                // Stop the specified item if it's the current item of the playlist being played
                if (audioService != null && playlist != null)
                {
                    boolean isPlayingThisPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
                    if (isPlayingThisPlaylist)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlayOnLoad(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            }

            // -- Submenu 18: Set item download progress to 0 --

            case 18:
            {
                if (audioService != null && playlist != null)
                {
                    // When the row is the active track it is replayed from the start and its cache
                    // progress zeroed; otherwise only the progress is zeroed, which needs the
                    // bound cache service. The list is redrawn whenever something changed.
                    boolean isActiveInPlaylist = false;
                    boolean shouldNotify = false;

                    // Determine if the audio service is active within this playlist
                    isActiveInPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id));

                    if (isActiveInPlaylist)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlayOnLoad(false);
                        audioService.replay();

                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(id), 0);

                        shouldNotify = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getUri(id), 0);
                        shouldNotify = true;
                    }
                    if (shouldNotify)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            }

            // -- Submenu 19: Delete the downloaded file --

            case 19:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        // Deletes through the bound service, or starts the cache service with a
                        // DELETE intent for the item's URI.
                        if (audioCacheService != null)
                            audioCacheService.deleteItem(audioItem.uri);
                        else
                        {
                            Intent intent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Get a reference to the local broadcast manager
        localBroadcaster = LocalBroadcastManager.getInstance(this);

        // Set our toolbar title
        setToolbarTitle(R.string.Radio76638_activity_title);

        // Instantiate the music controls for this activity
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub becomes the radio control strip; an inflated id of -1, View.NO_ID, leaves the
        // inflated layout's own id in place. If inflation yields nothing the stub is hidden.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Play
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        // Pause
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Stop
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Create the RecyclerView for the individual tracks
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not alter its own size, so it can
        // skip laying itself out again.
        recyclerView.setHasFixedSize(true);

        // Use a LinearLayoutManager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the default station ID
        if (stationId == -1)
            stationId = StationNames.getDefaultIndex(this);

        // Restore our saved instance state
        boolean gettingTrackInfo = false;
        // The keys read here, including LastBad7Html, must match those written in
        // onSaveInstanceState.
        if (savedInstanceState != null)
        {
            // Retrieve track info dialog info
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Retrieve playlist item for which we're getting track info
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means a fetch was interrupted; it forces the playlist to
            // load regardless of age below.
            if (pendingTrackInfoItem != null)
                gettingTrackInfo = true;

            // Get track info details (if any)
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Get and set the status text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // Handle some other stuff
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for extras asking us to start a specific track
        Intent intent = getIntent();
        // Auto-play extras are read only on a fresh start, so a rotation does not start a track
        // again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // Get the current playlist (if any).
        if (!Radio76638_PlaylistManager.isBusyLoading(this))
        {
            // See if the track list can be expanded
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio76638_track_types, R.array.Radio76638_track_files);

            // This branch runs only when the manager is not already loading; while it is, the else
            // branch below only recomputes the flags and shows progress if an expansion is
            // running.
            if (playlistExpandable)
            {
                // Make sure we've got a refresh action
                needRefreshAction = true;

                // Load the saved playlist if it's older than a day.  If we've got track
                // info to show, load it regardless of its age.
                long maxAge = 86400000L;
                if (showingTrackInfo || gettingTrackInfo)
                    maxAge = 0;
                loadPlaylistIfStale(maxAge);
            }
            else
            {
                // Create a seed playlist
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);

                // Add the seed data
                playlistBuilder.name = "Radio76638/radio_playlist_404187_432666_76638";
                // The seed takes files, titles, descriptions and types from four parallel resource
                // arrays and uses the same name, id and modes as expandPlaylist.
                playlistBuilder = playlistBuilder.fromResources(this, R.array.Radio76638_track_files, R.array.Radio76638_track_titles, R.array.Radio76638_track_descriptions, R.array.Radio76638_track_types);

                // Set the mode
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getPlaylistMode();

                // Override the repeat mode
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;

                // Set the unique playlist ID
                playlistBuilder.id = getClass().getName();

                // Build the playlist
                playlist = playlistBuilder.build();

                // Set up the adapter for this playlist
                setupPlaylistAdapter();
            }
        }
        else
        {
            // Make sure we know if the playlist can be expanded
            if (savedInstanceState == null)
            {
                // On recreation these flags came from saved state, so they are only recomputed on
                // a fresh start.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio76638_track_types, R.array.Radio76638_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Show the refresh progress while the playlist manager is busy
            if (Radio76638_PlaylistManager.isExpanding(this))
                updateRefreshAction();
        }

        // Force use of the music stream for volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load an ad
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // A later ad load happens again in onDelayedAdLoad.
        AdManager.loadContentAd(this, contentLayout);

        // Get the current rotation value
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Apply colors
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                // Inflate the view holding the track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset. Both closing paths clear
                // showingTrackInfo, so a recreation afterwards does not treat the dialog as open.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // Create an alert dialog that will display the track info
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case GET_TRACK_INFO_DIALOG:
            {
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog builds a fresh one and onPrepareDialog starts a new fetch. The
                // handler only acts while a task is recorded.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Stop the task and hide the dialog
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate our desired menu items
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // If we're supposed to display the audio share action, do so.
        // Otherwise, remove it from the menu list.
        if (showShareAction)
        {
            // The share item is forced onto the toolbar with a fixed icon.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // If we're supposed to display the refresh action, keep a reference to it
        // and show its progress if that was requested before the menu existed.
        // Otherwise, remove it from the menu list.
        if (needRefreshAction)
        {
            // Keeping the refresh item lets updateRefreshAction and hideRefreshAction expand and
            // collapse it later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                updateRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Load the ad
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentLayout);
    }

    @Override
    protected void onDestroy()
    {
        // Cancel the info task if it's running
        if (trackInfoTask != null)
        {
            // Cancels a running fetch, drops the pending item and nulls audioService so callbacks
            // arriving afterwards take their null paths; the blinker is stopped so it no longer
            // touches the time view.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // Prevent further use of this service
        audioService = null;
        if (progressBlinker != null)
            progressBlinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean taskHasRun = false;
        // Items that set taskHasRun are reported as handled. The shuffle items, the repeat items
        // without a playlist and unknown items fall through to the base class, whose result is
        // returned.
        switch (item.getItemId())
        {
            // -- Go to current track --

            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            }

            // -- Share --

            case R.id.share:
            {
                String nowPlayingText = "";

                // With a service track, the text is the service's now-playing text wrapped in
                // listening_to, unless it is empty or equals no_track, followed by the item's
                // shareable URI after a space. Without one, the playlist's current item is used;
                // with neither, the station name.
                if (audioService != null && audioService.hasTrack())
                {
                    nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
                    else
                        nowPlayingText = "";

                    // Append the current track's location (URL) to the message
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri())
                    {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Get the current item's title
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlayingText = getNowPlayingText(audioItem);
                }

                if (nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationId));

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                return true;
            }

            // -- Refresh --

            case R.id.refresh:
            {
                // Save the current list position and playback information
                savePlaybackState();

                // Re-expand the playlist
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                // The list position was saved before expanding, and setupPlaylistAdapter scrolls
                // back to it when the expanded playlist arrives.
                taskHasRun = true;
                break;
            }

            // -- Repeat option "all" --

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    taskHasRun = true;
                }
                break;
            }

            // -- Repeat option "off" --

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    taskHasRun = true;
                }
                break;
            }

            // -- Repeat option "single" --

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    taskHasRun = true;
                }
                break;
            }

            // -- Shuffle option "off" --

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            // -- Shuffle option "on" --

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            // -- Stop --

            case R.id.stop:
            {
                // Stop the audio service if it's running
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                // The stop item counts as handled even without a bound service.
                taskHasRun = true;
                break;
            }

            default:
            {
                break;
            }
        }

        if (!taskHasRun)
        {
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Save the list position and playback state
        savePlaybackState();
        // Saving on pause means the list position and playback state are stored even if the
        // activity is later killed without onStop.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Managed dialogs run this on every showDialog, so the views are refilled from the fields
        // each time. Each optional section shows its heading, separator and text only for
        // non-empty text; the title always shows, with a placeholder when empty.
        if (id == TRACK_INFO_DIALOG)
        {
            if (showingTrackInfo && trackInfoView != null)
            {

                // Title (always show)
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    String title = trackInfoTitle;
                    if (title == null || title.length() == 0)
                        title = getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }

                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                // Shoutcast metadata
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        // Display the track description
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the layout is done
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null)
                        {
                            // The scroll is posted so it runs after the new description text has
                            // been laid out.
                            scroller.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == GET_TRACK_INFO_DIALOG)
        {
            // Attempt to get the track info now
            final AudioItem item = pendingTrackInfoItem;
            // Live streams fetch stream statistics unless the URI matches the stored failure, in
            // which case the dialog opens at once without them. Other items read file metadata:
            // assets through MetadataLoader on an asset file descriptor, anything else through
            // FileInfoTask on the URI.
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    if (isNewHtml(item.uri))
                    {
                        // Launch the asynchronous task that will try to retrieve the stream metadata
                        pendingTrackInfoItem = item;
                        StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener()
                        {
                            @Override
                            public void onResult(StreamInfo info)
                            {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String html, int errorId)
                            {
                                // Only error ids -3 and -1 keep the returned html.
                                if (errorId == StreamInfoTask.ERROR_NO_SERVER || errorId == StreamInfoTask.ERROR_NOT_STATS_PAGE)
                                    lastBadHtml = html;
                            }
                        };
                        // The task is recorded so the progress dialog's cancel handler and
                        // onDestroy can stop it.
                        StreamInfoTask metadataTask = new StreamInfoTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    }
                    else
                    {
                        // Show the info we already have for this item
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else
                {
                    pendingTrackInfoItem = item;
                    TrackInfoCallback listener = new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo)
                        {
                            // A null trackInfo still opens the dialog, with artist, album and
                            // year blank.
                            removeDialog(GET_TRACK_INFO_DIALOG);
                            trackInfoTask = null;
                            trackInfoTitle = item.title;
                            trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                            trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                            trackInfoYear = trackInfo != null ? trackInfo.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            pendingTrackInfoItem = null;
                            showDialog(TRACK_INFO_DIALOG);
                        }
                    };
                    if (item.isAsset())
                    {
                        // Create a task for processing asset info
                        MetadataLoader assetTask = new MetadataLoader(listener);
                        trackInfoTask = assetTask;

                        // Start the task
                        try
                        {
                            // With playlist folder "music" and URI "a.mp3" the asset path becomes
                            // "music/a.mp3"; without a folder the URI is used alone.
                            String path = item.uri;
                            String audioFolder = (playlist != null) ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder))
                                path = audioFolder + "/" + item.uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened the dialog still appears, with the
                            // title and description but no metadata.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (mainHandler != null)
                            {
                                mainHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(GET_TRACK_INFO_DIALOG);
                                        showTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Create a task for processing remote info
                        FileInfoTask remoteTask = new FileInfoTask(listener);
                        trackInfoTask = remoteTask;
                        // A remote item's URI is handed to FileInfoTask, which reports through the
                        // same callback as the asset path.
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // With no pending item the progress dialog is removed; posting defers the removal
                // until this prepare call has returned.
                if (mainHandler != null)
                {
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // The request code equals the sound type passed to startSetSound. A denial or an empty
        // result sets nothing, and in every case the stored request is cleared at the end.
        switch (requestCode)
        {
            case ALARM_PERMISSION_REQUEST_CODE:
            {
                // If we've got the permission, go ahead and set the alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(permissionRequestIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            case NOTIFICATION_PERMISSION_REQUEST_CODE:
            {
                // If we've got the permission, go ahead and set the notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(permissionRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case RINGTONE_PERMISSION_REQUEST_CODE:
            {
                // If we've got the permission, go ahead and set the ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(permissionRequestIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            default:
            {
                // Let the base class handle this
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Clear the permission request for the next time through.
        permissionRequestType = -1;
        permissionRequestIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only manager-backed playlists are refreshed: an expanded one is expanded again, and a
        // saved one is reloaded if it is older than a day.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio76638_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                // Reload the current entries
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Reload the saved playlist if it's more than a day old
                long maxAge = 86400000L;
                loadPlaylistIfStale(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration-change instance is being retained; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Save an info item for which we're currently getting track info
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);

        // If showing track info, save the scroll position of the dialog
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is only read while the dialog shows; otherwise the key is left out and
        // onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null)
            {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save track info (if any) so we can re-use it when the dialog is re-shown
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Other data
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the current status text
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Get the player mode
        playerMode = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            // The START action and player type go with the bind intent; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.dorvavia.Disco.Radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the audio cache service; its connection then syncs the cache states.
        if (!cacheServiceBound)
        {
            // The cache connection then starts a sync of cache states as soon as it arrives.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive local broadcasts
        if (audioServiceReceiver == null)
        {
            // Only the five playback broadcasts reach AudioServiceReceiver, which drops them
            // unless the service holds this playlist.
            IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcaster.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcaster.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.Radio76638.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio76638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio76638.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio76638.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio76638.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcaster.registerReceiver(playlistManagerReceiver, filter);
        }

        // Update the UI
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        // The playlist is saved only when it is manager-backed and no save is already running.
        // Services are unbound and receivers unregistered here, matching onStart, and the flags
        // are reset so the next onStart binds again.
        super.onStop();

        // Save the current playlist
        if (playlistExpandable && !Radio76638_PlaylistManager.isBusySaving(this))
            savePlaylist();

        // Cancel the cache sync task
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the player service
        if (serviceBound)
        {
            // Unbinding happens only for a completed bind; serviceBindRequested is reset with it.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // Stop receiving local broadcasts
        if (audioServiceReceiver != null)
        {
            localBroadcaster.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcaster.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcaster.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Look the views up again when we restart
        trackTitleView = null;
        seekBar = null;

        // Hide the refresh progress
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor)
    {
        // A primary colour of -1 leaves the strip background unchanged; the accent is applied
        // either way, and an accent of -1 makes applyToolbarColor fall back to the theme.
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;

            // Set the player block's color
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // Apply colors to the play and pause buttons and the track title
        applyToolbarColor(accentColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }



    ////////////////////////////////////////////////////////////////////////////
    // Non-static inner classes
    ////////////////////////////////////////////////////////////////////////////
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean>
    {
        /**
         * Assigned by the creator before execute; the background work reads the activity's
         * playlist and services through this reference.
         */
        Radio76638 activity;

        @Override
        protected Boolean doInBackground(Void... voids)
        {
            // Runs off the UI thread and brings each cache entry in the playlist into line with
            // the files on disk and with what the service is playing. A flagged entry whose file
            // is gone loses the flag; an unflagged entry in DOWNLOADED state is flagged when its
            // file exists, or reset to NONE. The loop checks isCancelled each step, and the result
            // says whether the list needs a redraw.
            Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean anythingChanged = false;

            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                boolean autoDownloadAllowed = NetworkState.isDownloadAllowed();

                if (audioService != null)
                {
                    // Find out what's playing
                    boolean playlistIsActive = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // When this playlist is not the service's, the current item is
                    // AudioItem.empty(), so no row is treated as current.
                    AudioItem selectedAudioItem = (playlistIsActive ? audioService.getCurrentItem() : AudioItem.empty());

                    // Go through each file in our playlist...
                    int trackCount = currentPlaylist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex)
                    {
                        AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            String fileName = audioItem.uri;
                            boolean itemIsCurrent = audioItem.isSameAs(selectedAudioItem);

                            if (activity.audioCacheService.contains(fileName))
                            {
                                CacheItem item = activity.audioCacheService.getItem(fileName);
                                // A downloaded flag is cleared unless the local file exists.
                                if (item.cached)
                                {
                                    // Flagged as downloaded: clear the flag if the local file is missing
                                    if (!activity.isCachedFileAvailable(item.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(fileName, false);
                                        anythingChanged = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (activity.isCachedFileAvailable(item.fileName))
                                        activity.audioCacheService.setItemFlag(fileName, true);
                                    else
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);

                                    anythingChanged = true;
                                }

                                // See if this item is queued, playing or streaming,
                                // and if so see if it really should be.
                                CacheItem.CacheState status = item.state;
                                // With automatic downloads allowed, a QUEUED downloadable entry
                                // that is not a live stream is queued again; an entry marked
                                // PLAYING or STREAMING that is not the service's current track
                                // becomes STOPPED.
                                if (autoDownloadAllowed && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                        activity.audioCacheService.enqueueDownload(audioItem.uri);
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playlistIsActive || !itemIsCurrent))
                                {
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                    anythingChanged = true;
                                }
                            }

                            // Update the current item's status from the audio service
                            if (playlistIsActive && itemIsCurrent)
                            {
                                // The current track's state then follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused; any other service
                                // state leaves the entry alone.
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PLAYING);
                                    anythingChanged = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);
                                    anythingChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service, only check the downloaded flags
                    int trackCount = currentPlaylist.size();
                    // Without a service only the downloaded flags are reconciled, as above;
                    // entries whose state already agrees are skipped with continue and do not
                    // count as a change.
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex)
                    {
                        AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            String fileName = audioItem.uri;

                            if (activity.audioCacheService.contains(fileName))
                            {
                                CacheItem item = activity.audioCacheService.getItem(fileName);
                                if (item.cached)
                                {
                                    if (activity.isCachedFileAvailable(item.fileName))
                                        continue;
                                    activity.audioCacheService.setItemFlag(fileName, false);
                                }
                                else
                                {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (activity.isCachedFileAvailable(item.fileName))
                                        activity.audioCacheService.setItemFlag(fileName, true);
                                    else
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                }
                                anythingChanged = true;
                            }
                        }
                    }
                }
            }
            else if (currentPlaylist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return anythingChanged;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Boolean anythingChanged)
        {
            // A cancelled task, or one that changed nothing, leaves the list alone.
            if (!isCancelled())
            {
                // Update the list to reflect any changes
                if (anythingChanged && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCacheEnabled();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String a = intent.getAction();
            // Every broadcast is dropped unless the service holds this playlist, so another
            // playlist's playback does not alter this screen.
            if (!isPlayingThisPlaylist())
                return;
            if ("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED".equals(a))
            {
                // Get the current audio service state
                String stateString = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.STATE");
                intent.getIntExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state name is missing or matches no PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                    // Preparing shows the service's title and the pause button, stops blinking and
                    // zeroes the progress ahead of the new track.
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    }

                    case Stopped:
                    {
                        // Stopped resets progress and shows the play button; the title is blanked
                        // unless it already shows the no_track text.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }

                    case Playing:
                    {
                        shouldSyncCache();
                        showsProgress();
                        // Playing refreshes the UI, which restarts the one-second progress
                        // updater.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        // Paused shows the play button and makes the time blink until playback
                        // resumes or stops.
                        startBlinking();
                        break;
                    }

                    default:
                        break;
                }

                // Redraw the list to reflect the new state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED".equals(a))
            {
                // Update the playback position text and seek bar
                if (seekBar != null)
                {
                    // The seek position extra defaults to 0 when missing.
                    int position = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                }
                else
                {
                    showsProgress();
                    int position = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(position));
                }
            }
            else if ("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(a))
            {
                showsNowPlayingText();

                // Change the "currently playing" text
                String trackTitle = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text is blanked while the service is
                // stopped and the title shows something other than no_track, so a stopped player
                // does not keep showing its last track.
                if (trackTitle != null && trackTitle.length() != 0)
                {
                    // If the player is stopped, remove any previous track title text we might be displaying.
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        trackTitle = "";
                }
                else
                    trackTitle = getString(R.string.no_track);
                setTrackTitle(trackTitle);
            }
            else if ("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED".equals(a))
            {
            }
            else if ("com.dorvavia.Disco.Radio.broadcast.ERROR".equals(a))
            {
                // Update the track title with the error message
                String errorMessage = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE");
                // A null message leaves the title unchanged.
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean playPlaylist = false;
            String a = intent.getAction();
            // playPlaylist is decided against the old playlist field: true when the service holds
            // no playlist or the same one.
            if ("com.dorvavia.Disco.Radio.Radio76638.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(a))
            {
                // See if the service should be given the new playlist
                playPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Repeat and shuffle are read before the field is replaced, because getRepeatMode
                // reads the current playlist; the loaded playlist then takes over the modes the
                // user had.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // A null result from the manager leaves the playlist, adapter and service
                // unchanged.
                Playlist loadedPlaylist = Radio76638_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    // Request the desired repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Apply the loaded playlist to the service
                    setCurrentPlaylistFrom(playlist);

                    // Set up the adapter for this playlist
                    setupPlaylistAdapter();

                    // Save this playlist
                    savePlaylist();

                    if (playPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    shouldSyncCache();
                    showsProgress();

                    // Update the UI
                    refreshPlaybackUi();

                    // Show we're paused if necessary.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        startBlinking();

                    isCacheEnabled();
                }
            }
            else if ("com.dorvavia.Disco.Radio.Radio76638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(a))
            {
                // Expand the playlist if it couldn't be loaded
                expandPlaylist();
            }
            else if ("com.dorvavia.Disco.Radio.Radio76638.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(a))
            {
                // See if the service should be given the new playlist
                playPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio76638_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // Same steps as for a loaded playlist, without saving here, since the expand
                    // request already asked the manager to save after expanding; the refresh
                    // progress is hidden even when no playlist arrived.
                    playlist = loadedPlaylist;

                    // Request the desired repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Apply the expanded playlist to the service
                    setCurrentPlaylistFrom(playlist);

                    // Set up the adapter for this playlist
                    setupPlaylistAdapter();

                    if (playPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isCacheEnabled();
                }

                // Hide the refresh progress
                hideRefreshAction();
            }
            else if ("com.dorvavia.Disco.Radio.Radio76638.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(a))
            {
            }
            else if ("com.dorvavia.Disco.Radio.Radio76638.PlaylistManager.broadcast.ERROR".equals(a))
            {
                String statusId = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS");
                if (statusId != null)
                {
                    // valueOf throws on an unknown status name; only an expansion error changes
                    // the UI, by hiding the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusId);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                        {
                            // Hide the refresh progress
                            hideRefreshAction();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String a = intent.getAction();
            if ("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET".equals(a))
            {
            }
            else if ("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR".equals(a))
            {
            }
        }
    }

}
