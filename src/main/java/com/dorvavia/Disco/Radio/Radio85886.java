package com.dorvavia.Disco.Radio;

import android.Manifest;
import android.annotation.SuppressLint;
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

import com.dorvavia.Disco.Radio.AudioService.PlaybackState;
import com.dorvavia.Disco.Radio.CacheItem.CacheState;
import com.dorvavia.Disco.Radio.Playlist.AdvanceReason;
import com.dorvavia.Disco.Radio.Playlist.PlaylistExpander;
import com.dorvavia.Disco.Radio.Playlist.PlaylistSource;
import com.dorvavia.Disco.Radio.Playlist.RepeatMode;
import com.dorvavia.Disco.Radio.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/*********************************************************************
 *
 * Radio85886
 * 
 * This activity shows the Radio85886 track list with options to 
 * play audio.
 * 
 * The layout of this activity includes a RecyclerView to display the list
 * of tracks.  Each item in the list is presented by an
 * audio_list_row_radio85886 layout.
 * Playback is implemented through AudioService.  This activity controls
 * playback by starting the service with action intents, and it
 * receives local broadcasts from the service to update its display as
 * the playback state changes.
 * 
 *********************************************************************/
public class Radio85886 extends AndromoActivity implements
    View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    
    /*********************************************************************
     *********************************************************************
     * Private nested types
     *********************************************************************
     ********************************************************************/


    /*********************************************************************
     * 
     * AudioServiceReceiver is a BroadcastReceiver class that is
     * used with AudioService in order to receive Intents with state
     * changes.  This allows state to be reflected in the UI.
     * 
     ********************************************************************/
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String extraString = null;
            
            // Ignore any broadcasts when the service is not currently 
            // playing our playlist.
            if (!isServicePlayingPlaylist())
            {
                return;
            }
            
            // Handle broadcasts from AudioService
            if ("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED".equals(action))
            {
                extraString = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.STATE");
                intent.getIntExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; a missing or unknown value
                // makes valueOf throw.
                PlaybackState newState = PlaybackState.valueOf(extraString);
                switch (newState)
                {
                    case Preparing:
                        // Show the loaded track title
                        if (null != audioService)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        
                        updatePlayPauseButtons(true);
                        
                        // Turn off blinking if it was blinking
                        stopBlinking();
                        
                        if (seekBar != null)
                        {   // Reset duration to zero
                            seekBar.setProgress(0);
                        }
                        
                        // Clear the current time text
                        setCurrentTimeText("0:00");
                        break;
                    
                    case Stopped:
                        resetSeekPosition();
                        
                        // set play/pause buttons back to "playing"
                        updatePlayPauseButtons(false);
                        
                        // Turn off blinking if it was blinking
                        stopBlinking();
                        
                        // The title is cleared only when it holds something other than the
                        // no-track text, so an unchanged text is not rewritten.
                        if ((null != statusText) && !statusText.equals(getString(R.string.no_track)))
                        {   // There is an existing status string to clear
                            setTrackTitle("");
                        }
                        break;
                        
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        
                        // Turn off blinking if it was blinking
                        stopBlinking();
                        break;
                    
                    case Paused:
                        updatePlayPauseButtons(false);
                        
                        // Turn on blinking to illustrate paused state
                        startBlinking();
                        break;
                    
                    default:
                        break;
                }
                
                // Every state change redraws all rows, because the playing and paused markers live
                // in the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The seek bar's progress uses the same position unit the service reports,
                    // which TimeFormatter also takes.
                    int duration = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(duration);
                    
                    // Put the time in the text
                    setCurrentTimeText(TimeFormatter.format(duration));
                }
                else
                {
                    // Put the time in the text
                    int duration = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(duration));
                }
            }
            else if ("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = 
                    intent.getStringExtra("com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT");
                // While the service is stopped, a non-empty now-playing text is replaced by an
                // empty title unless the title already shows the no-track text.
                if ((nowPlayingText != null) && (nowPlayingText.length() != 0))
                {
                    if ((audioService != null) && 
                        (audioService.getPlaybackState() == PlaybackState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track)))
                    {   // There is existing status text, so clear it
                        nowPlayingText = "";
                    }
                }
                else
                {   // Replace the null or empty string with the no 
                    // track text.
                    nowPlayingText = getString(R.string.no_track);
                }
                
                setTrackTitle(nowPlayingText);
            }
            else if ("com.dorvavia.Disco.Radio.broadcast.ERROR".equals(action))
            {
                extraString = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE");
                if (null != extraString)
                {   // Show the error message
                    setTrackTitle(extraString);
                }
            }
        }    
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }    
    }
    
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.dorvavia.Disco.Radio.Radio85886.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {   // Playlist was loaded.  Add received playlist to activity.
                boolean serviceSync = false;
                if ((audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().isSamePlaylist(playlist)))
                {   // We need to sync the service after updating 
                    // our own playlist.
                    serviceSync = true;
                }
                
                final RepeatMode repeatMode = resolveRepeatMode();
                final ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist receivedPlaylist = Radio85886_PlaylistManager.getCurrentPlaylist();
                if (null != receivedPlaylist)
                {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // This relies on the field and the argument being the same object:
                    // synchronizePlaylistWithService compares the service playlist against the
                    // field but moves the current index on the argument.
                    synchronizePlaylistWithService(playlist);
                    refreshPlaylistView();
                    // Only the loaded branch saves here; the expanded branch does not need to,
                    // because expandPlaylist() asks the manager to save after expanding through
                    // the SAVE_AFTER_EXPANDING extra.
                    savePlaylistToFile();
                    
                    // Sync service
                    if (serviceSync)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    
                    // Sync UI
                    refreshPlaybackUi();
                    if ((audioService != null) && isServicePlayingPlaylist() &&
                        (audioService.getPlaybackState() == PlaybackState.Paused))
                    {   // Turn on blinking to illustrate paused state
                        startBlinking();
                    }
                }
            }
            else if ("com.dorvavia.Disco.Radio.Radio85886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {   // Playlist was not loaded.  Expand the playlist.
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays
                // instead.
                expandPlaylist();
            }
            else if ("com.dorvavia.Disco.Radio.Radio85886.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {   // Playlist was expanded.  Add it to the activity.
                boolean serviceSync = false;
                if ((audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().isSamePlaylist(playlist)))
                {   // We need to sync the service after updating 
                    // our own playlist.
                    serviceSync = true;
                }
                
                final RepeatMode repeatMode = resolveRepeatMode();
                final ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist receivedPlaylist = Radio85886_PlaylistManager.getCurrentPlaylist();
                // If the manager has no playlist, the activity keeps its old one, but the spinner
                // is still hidden below.
                if (null != receivedPlaylist)
                {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    synchronizePlaylistWithService(playlist);
                    refreshPlaylistView();
                    
                    // Sync service
                    if (serviceSync)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                
                // Playlist expansion complete; hide the refresh spinner.
                hideRefreshSpinner();
            }
            else if ("com.dorvavia.Disco.Radio.Radio85886.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {   // Nothing to do once the playlist is saved
            }
            else if ("com.dorvavia.Disco.Radio.Radio85886.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        
                        // Only expansion shows the refresh spinner, so only an expansion error
                        // needs to stop it; load and save errors change nothing on screen.
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        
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
            String action = intent.getAction();
            if ("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET".equals(action))
            {   // Nothing to update for a set ringtone
            }
            else if ("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR".equals(action))
            {   // Nothing to update for an error
            }
        }
    }
    
    /*********************************************************************
     * 
     * PlaylistSyncTask is an asynchronous task that synchronizes the
     * activity's playlist with the audio cache service and the audio
     * service in the background.
     * 
     ********************************************************************/
    final class PlaylistSyncTask extends AsyncTask<Object, Object, Boolean>
    {
        Radio85886 owner;
        
        /**
         * Runs on a background thread and reads the owner's playlist and audio service once at the
         * start; owner must be set before execute, and a service that disconnects mid-run is not
         * noticed.
         */
        @Override
        protected final Boolean doInBackground(Object... params)
        {
            boolean result = false;
            Playlist playlist = owner.playlist;
            AudioService audioService = owner.audioService;
            
            // Synchronize any cached files from our playlist
            // with our cache service.
            if ((null != playlist) && (owner.audioCacheService != null))
            {
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (audioService != null)
                {   // Audio service is connected.
                    boolean audioServicePlayingPlaylist = 
                        playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, currentAudioItem is never used
                    // alone: both uses pair it with audioServicePlayingPlaylist.
                    AudioItem currentItem = audioServicePlayingPlaylist ?
                        audioService.getCurrentItem() : AudioItem.empty();
                    
                    int itemCount = playlist.size();
                    // isCancelled is checked before each item so the cancel(true) from onStop
                    // stops the loop between items.
                    for (int i = 0; (i < itemCount) && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        
                        String audioUri = item.uri;
                        
                        // Marks the row the service is currently playing, so its cache state can
                        // be taken from the player below.
                        final boolean currentAudioItem = item.isSameAs(currentItem);
                        
                        // Sync audio cache service to playlist
                        if (owner.audioCacheService.contains(audioUri))
                        {
                            CacheItem cachedItem = owner.audioCacheService.getItem(audioUri);
                            // The downloaded flag and the DOWNLOADED state are brought back in
                            // line with whether the cached file is actually present; result
                            // records that something changed.
                            if (cachedItem.cached)
                            {   // The item is flagged as downloaded.  If the
                                // backing file is not available, remove the
                                // flag.
                                boolean fileExists = owner.isCachedFilePresent(cachedItem.fileName);
                                if (!fileExists)
                                {
                                    owner.audioCacheService.setItemFlag(audioUri, false);
                                    result = true;
                                }
                            }
                            else if (cachedItem.state == CacheState.DOWNLOADED)
                            {   // The item is not flagged as downloaded.  If
                                // the file exists, set the flag.  Otherwise,
                                // change the status to "none".
                                boolean fileExists = owner.isCachedFilePresent(cachedItem.fileName);
                                if (fileExists)
                                {
                                    owner.audioCacheService.setItemFlag(audioUri, true);
                                }
                                else 
                                {   // Set the item status back to none
                                    owner.audioCacheService.setItemStatus(
                                        audioUri, CacheState.NONE);
                                }
                                result = true;
                            }
                            
                            // Get cached item status, after possibly
                            // changing it above.
                            CacheState cachedState = cachedItem.state;
                            // A queued download is started only while downloads are allowed, and
                            // never for a live stream or an item that cannot be downloaded.
                            if (downloadAllowed && 
                                (cachedState == CacheState.QUEUED))
                            {   // The audio was queued for download
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {   // The track is cacheable (not a stream),
                                    // so try to download it.
                                    owner.audioCacheService.enqueueDownload(item.uri);
                                }
                            }
                            else if (((cachedState == CacheState.PLAYING) ||
                                      (cachedState == CacheState.STREAMING)) &&
                                     (!audioServicePlayingPlaylist ||
                                     !currentAudioItem))
                            {   // The media player is no longer playing
                                // it, so change it to stopped.
                                owner.audioCacheService.setItemStatus(
                                    audioUri, CacheState.STOPPED);
                                result = true;
                            }
                        }
                        if (audioServicePlayingPlaylist && currentAudioItem)
                        {   // The current audio is coming from this 
                            // playlist, and the cache service needs to be
                            // synchronized from the audio service.
                            if (audioService.isPlaying())
                            {
                                if (audioService.isStreaming())
                                {   // Item is streaming
                                    owner.audioCacheService.setItemStatus(
                                        audioUri, CacheState.STREAMING);
                                }
                                else
                                {   // Item is playing
                                    owner.audioCacheService.setItemStatus(
                                        audioUri, CacheState.PLAYING);
                                }
                                result = true;
                            }
                            else if (audioService.isPaused())
                            {   // Paused
                                owner.audioCacheService.setItemStatus(
                                    audioUri, CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                }
                else
                {   // Audio service is not connected, so only the
                    // cache state of the files is synchronized.
                    int itemCount = playlist.size();
                    for (int i = 0; (i < itemCount) && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        
                        String audioUri = item.uri;
                         
                        // Sync audio cache service to playlist
                        if (owner.audioCacheService.contains(audioUri))
                        {
                            CacheItem cachedItem = owner.audioCacheService.getItem(audioUri);
                            if (cachedItem.cached)
                            {   // The item is flagged as downloaded.  If the
                                // backing file is not available, remove the
                                // flag.
                                boolean fileExists = owner.isCachedFilePresent(cachedItem.fileName);
                                if (!fileExists)
                                {
                                    owner.audioCacheService.setItemFlag(audioUri, false);
                                    result = true;
                                }
                            }
                            else if (cachedItem.state == CacheState.DOWNLOADED)
                            {   // The item is not flagged as downloaded.  If
                                // the file exists, set the flag.  Otherwise,
                                // change the status to "none".
                                boolean fileExists = owner.isCachedFilePresent(cachedItem.fileName);
                                if (fileExists)
                                {
                                    owner.audioCacheService.setItemFlag(audioUri, true);
                                }
                                else 
                                {   // Set the item status back to none
                                    owner.audioCacheService.setItemStatus(audioUri, CacheState.NONE);
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            
            // True when at least one cache entry was changed, which makes onPostExecute redraw the
            // list.
            return new Boolean(result);
        }
        
        @Override
        protected final void onCancelled()
        {
            
        }

        @Override
        protected final void onPostExecute(Boolean result)
        {
            // A cancelled task, or one whose owner has no list view, leaves the list as it is.
            if (!isCancelled() && result && (owner.recyclerView != null))
            {   // The background task changed the cache state of
                // the list of audio items.
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (null != adapter)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /*********************************************************************
     *********************************************************************
     * Private member variables
     *********************************************************************
     ********************************************************************/
    
    /** Dialog ID of the track info dialog */
    private final static int DIALOG_TRACK_INFO = 2;
    
    /** Dialog ID of the "getting track info" progress dialog */
    private final static int DIALOG_GETTING_TRACK_INFO = 3;
    
    /** Request code for the write settings screen */
    private final static int REQUEST_CODE_WRITE_SETTINGS = 50;
    
    /**
     * MENU_GROUP_RINGTONE, NOTIFICATION and ALARM are also used as requestPermissions request
     * codes, so these values must stay distinct from one another.
     */
    private final static int MENU_GROUP_RINGTONE = 1;
    private final static int MENU_GROUP_NOTIFICATION = 2;
    private final static int MENU_GROUP_ALARM = 3;
    private final static int MENU_GROUP_SHARE = 4;
    private final static int MENU_GROUP_TRACKINFO = 6;
    
    private static AndromoActivity.ParentChecker parentReachability =
        new AndromoActivity.ParentChecker();
    
    /**
     * This indicates whether or not the playlist can be expanded
     * - that is, the playlist consists entirely of "local" files.
     */
    private boolean playlistExpandable;
    
    private boolean autoStartPending;
    
    /**
     * This flag indicates whether or not the configuration is changing.
     */
    private boolean configChanging;
    
    /** 
     * The RecyclerView for the track list 
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    /**
     * Contains a reference to the Refresh menu item.  This is used 
     * to show and hide the refresh spinner.
     */
    private MenuItem refreshMenuItem;
    
    /**
     * This indicates whether or not to start the progress spinner
     * as soon as the refresh menu item becomes available.
     */
    private boolean startProgressWhenReady;
    
    /**
     * Whether or not the refresh action is kept in the options menu.
     */
    private boolean needRefreshAction;
    
    /**
     * Whether or not the activity is showing the track info dialog.
     * This is necessary to save state between activity destroy/create
     */
    boolean showingTrackInfo;
    
    /** 
     * This contains the activity's playlist.
     */
    private Playlist playlist;
    
    private CacheSession cacheSession;
    
    /**
     * This holds a reference to the SeekBar if there is one for
     * this activity.
     */
    private SeekBar seekBar;
    
    /**
     * This holds a reference to the TextView showing the current time 
     */
    private TextView currentTimeView;
    
    /**
     * This holds a reference to the TextView showing the title of
     * the playing track 
     */
    private TextView trackTitleView;
    
    /**
     * This holds a reference to the ImageButton for the play button 
     */
    private ImageButton playButton;
    
    /**
     * This holds a reference to the ImageButton for the pause button 
     */
    private ImageButton pauseButton;
    
    /**
     * This holds a reference to the ImageButton for the stop button 
     */
    private ImageButton stopButton;
    
    /**
     * This is the Track Info dialog's layout
     */
    private View trackInfoView;
    
    /**
     * These hold a Track Info view's data
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    /**
     * This holds a reference to the audio item for which track info is 
     * being obtained, if there is one.
     */
    AudioItem trackInfoItem;
    
    /**
     * This holds the AsyncTask which is loading the track info for the
     * specified item, if one is in progress.
     */
    TrackInfoTask trackInfoLoader;
    
    /**
     * This contains the most recent bad HTML source.
     */
    volatile String lastBadHtml;
    
    int cachedSourceId = -1;
    
    /**
     * -1 in either field means no ringtone request is pending.
     */
    private int pendingRingtoneType = -1;
    
    private int pendingTrackIndex = -1;
    
    /** 
     * The player type read from the podcast preferences.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /** 
     * The toolbar color used as the background of the music controls.
     */
    private int toolbarColor;
    
    /** 
     * This Toast object is reused for all toasts shown by showToast(). 
     */
    private Toast toast = null;
    
    /** 
     * This is the color to use for icons and text on the controls. 
     */
    private int iconColor = 0xDFFFFFFF;
    
    /** 
     * This is the color to use for accent items. 
     */
    private int accentColor = 0xDFFFFFFF;
    
    /**
     * This indicates whether or not the activity is connected to the 
     * audio service.
     */
    private boolean serviceConnected = false;
    
    /**
     * This indicates whether or not a connection to the audio service
     * has been requested.
     */
    private boolean serviceBindRequested = false;
    
    /**
     * This indicates whether or not we can set the ringtone.
     */
    private boolean canSetRingtone = false;
    
    /**
     * This indicates whether or not we can set the notification sound.
     */
    private boolean canSetNotificationSound = false;
    
    /**
     * This indicates whether or not we can set the alarm sound.
     */
    private boolean canSetAlarmSound = false;
    
    /**
     * This indicates whether or not we are sharing Now Playing Info
     * with external apps.
     */
    private boolean canShare = true;

    /**
     * This indicates if we should show the share action item (icon)
     */
    private boolean showShareAction = true;
    
    /**
     * This holds the reference to the AudioService.
     */
    private AudioService audioService;
    
    /**
     * This holds the reference to the AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    
    /**
     * This indicates whether or not the cache service is connected
     */
    private boolean cacheServiceConnected;
    
    /** This holds the current status text. */
    private String statusText;
    
    /** This holds a LocalBroadcastManager for these receivers' use */
    private LocalBroadcastManager localBroadcastManager;
    /** PlaylistManagerReceiver receives notifications from a PlaylistManager service. */
    private PlaylistManagerReceiver playlistReceiver;
    /** AudioService broadcast receiver */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    
    /** The cache synchronization task, if one is running */
    private PlaylistSyncTask cacheTask;
    
    private boolean blinkVisible = false;
    
    private final Handler uiHandler = new Handler();
    
    /**
     * This holds the current/last device rotation value 
     */
    private int displayRotation = -1;
    
    /**
     * This holds a pending playlist track index that should start
     * playing automatically once the service is connected.
     * The track number is set to -1 as an indication of not set.
     */
    private int pendingAutoPlayTrack = -1;
    
    /** Connection to the audio service */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is this app's ServiceBinder, which holds a reference to the service; the
            // cast fails if another kind of binder is delivered.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceConnected = true;
            refreshPlaybackUi();
            if ((audioService != null) && isServicePlayingPlaylist() &&
                (audioService.getPlaybackState() == PlaybackState.Paused))
            {   // Turn on blinking to illustrate paused state
                startBlinking();
            }
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    // Switching to the service's instance makes later changes to shuffle, repeat
                    // or current index on either side show on both, since they share one object.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {   // Use the service's instance of our playlist
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlayOnLoad(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {   // Give the service our playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlayOnLoad(false);
                }
                // A track requested through the AutoPlayTrack intent extra takes precedence; the
                // return skips the start of track 0 below, so at most one track is started.
                if (pendingAutoPlayTrack >= 0)
                {
                    playTrackAt(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoStartPending = false;
                    return;
                }
                if (autoStartPending)
                {
                    playTrackAt(0);
                    autoStartPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceConnected = false;
        }
    };
    
    /** Connection to the audio cache service */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceConnected = true;
            // The cache index and session file names are set as soon as the service connects,
            // before any cache call uses them.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.prefetch("Radio85886_cache.dat");
            // Synchronize the playlist's cache states with the service.
            cacheTask = new PlaylistSyncTask();
            cacheTask.owner = Radio85886.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceConnected = false;
            // The session is dropped with the connection so it is not reused after a reconnect.
            cacheSession = null;
        }
    };

    /**
     * This shows the track info retrieved for the specified audio item
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        // The loader and item are cleared first, so a later cancel of the progress dialog no
        // longer tries to cancel a finished lookup.
        trackInfoLoader = null;
        trackInfoItem = null;
        if (uiHandler != null)
        {
            // The dialog swap runs on the UI thread through uiHandler, whichever thread delivered
            // the result.
            uiHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Remove the progress dialog from the screen.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyTrackInfo(item, info);
                    // A new result always opens at the top of the text; only a restored dialog
                    // reuses the saved scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtmlSource(item.uri);
                }
            });
        }
    }
    
    /**
     * Sets the track info fields from the audio item and stream info 
     */
    private void applyTrackInfo(AudioItem item, StreamInfo info)
    {
        String shoutCastString;
        // Compared by reference against StreamInfo.empty(), so only info other than that instance
        // adds the ShoutCast lines.
        if ((info != null) && (info != StreamInfo.empty()))
        {   // Build ShoutCast Info string
            String newline = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0)
            {
                // With a song title, the dialog title is the track title, a blank line, then the
                // song, for example "Station", blank line, "Song".
                trackInfoTitle = 
                    item.title + newline + newline + info.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }
            
            // Current status
            shoutCastString = getString(
                ((info.status != 0) ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline)) + newline;
                    
            // Current listeners
            shoutCastString += getString(
                R.string.metadata_current_listeners, 
                Integer.valueOf(info.currentListeners),
                Integer.valueOf(info.uniqueListeners)) + newline;
                    
            // Peak listeners
            shoutCastString += getString(
                R.string.metadata_peak_listeners, 
                Integer.valueOf(info.peakListeners)) + newline;
                    
            // Max listeners
            shoutCastString += getString(
                R.string.metadata_max_listeners, 
                Integer.valueOf(info.maxListeners)) + newline;
            
            // Bitrate
            shoutCastString += getString(
                R.string.metadata_bitrate, 
                Integer.valueOf(info.bitrate));
        }
        else
        {
            trackInfoTitle = item.title;
            shoutCastString = "";
        }
        trackInfoShoutcast = shoutCastString;
        // Artist, album and year are always emptied, which makes onPrepareDialog hide those three
        // rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    
    private String getRingtoneTypeName(int tone)
    {
        int stringResId;
        switch (tone)
        {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types are accepted; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + tone);
        }
        return getString(stringResId);
    }
    
    private static String getEventName()
    {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }
    
    private RepeatMode resolveRepeatMode()
    {
        return (playlist != null ? playlist.repeatMode : RepeatMode.OFF);
    }
    
    /*********************************************************************
     *********************************************************************
     * Private root UI Timer handler runnables
     *********************************************************************
     ********************************************************************/
    
    /** This handles blinking the current time text when paused */
    private BlinkTimer blinkTimer =
        new BlinkTimer(new Runnable()
        {
            @Override
            public void run()
            {
                if (currentTimeView != null)
                {
                    currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    // Each tick flips visibility, so the time text blinks at the timer's rate
                    // while paused.
                    blinkVisible = !blinkVisible;
                }
            }
        });
    
    /** This updates the current position from the audio service */
    private Runnable positionUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int duration = audioService.getCurrentPosition();
                    // -1 means the service has no position; the clock then shows "0:00".
                    if (duration != -1)
                    {
                        seekBar.setProgress(duration);
                        
                        // Put the time in the text
                        setCurrentTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {   // Not playing
                        seekBar.setProgress(duration);
                        setCurrentTimeText("0:00");
                    }
                    
                    // Reschedules itself only while playing, so the updates stop on pause or stop
                    // and are started again by refreshPlaybackUi.
                    if (audioService.isPlaying())
                    {
                        // Get called back in 1 second
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                }
                else
                {
                    int duration = audioService.getCurrentPosition();
                    if (duration != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {   // Not playing
                        setCurrentTimeText("0:00");
                    }
                    
                    if (audioService.isPlaying())
                    {
                        // Get called back in 1 second
                        currentTimeView.postDelayed(positionUpdater, 1000L);
                    }
                }
            }
        }
    };
    
    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }
    
    private void stopBlinking()
    {
        if ((blinkTimer != null) && (currentTimeView != null))
        {
            blinkTimer.stop();
            // Leaves the time text visible, because the blink could have stopped on the hidden
            // phase.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    private void resetSeekPosition()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {   // Reset duration to zero
            seekBar.setProgress(0);
        }
        
        // Clear the current time text
        setCurrentTimeText("0:00");
    }
    
    /*********************************************************************
     * 
     * This method builds now playing text out of the title, album,
     * artist, and year items, if any are present.  If there is no
     * title, it uses the item's source path.
     * 
     ********************************************************************/
    private String buildNowPlayingText(AudioItem item)
    {
        // Builds "title (album, artist, year)" with only the parts present: title "Song", album
        // "A" and year "1999" give "Song (A, 1999)"; a bare title gives "Song".
        String nowPlayingString = "";
        String searchString = null;
        if (item != null)
        {
            boolean haveSearchString = false;
            boolean haveAlbum = false;
            boolean haveArtist = false;
            boolean haveYear = false;
            String albumString = "";
            String artistString = "";
            String yearString = "";
            
            // Determine album, artist, and year strings
            // to see which of them have content.
            searchString = item.title;
            if ((searchString != null) && (searchString.length() > 0))
            {
                haveSearchString = true;
            }
            if (haveSearchString)
            {
                albumString = item.album;
                artistString = item.artist;
                yearString = item.year;
                haveAlbum = ((albumString != null) && (albumString.length() > 0));
                haveArtist = ((artistString != null) && (artistString.length() > 0));
                haveYear = ((yearString != null) && (yearString.length() > 0));
                if (haveAlbum || haveArtist || haveYear)
                {   // The audio item contains album, artist, and/or year
                    // metadata that should be shown now.
                    
                    // Start with the track name as part of the description.
                    nowPlayingString = searchString + " (";
                    
                    // Append whatever information we have
                    if (haveAlbum)
                    {   // Append the album name
                        nowPlayingString += albumString;
                        
                        // Append the artist name if there is one
                        if (haveArtist)
                        {   // Album and artist
                            nowPlayingString += ", " + artistString;
                        }
                        
                        // Append the year if it exists
                        if (haveYear)
                        {
                            nowPlayingString += ", " + yearString;
                        }
                    }
                    else
                    {   // Item has no album; do we have artist and/or year?
                        
                        if (haveArtist)
                        {   // Artist but no album
                            nowPlayingString += artistString;
                            
                            // Append the year if it exists
                            if (haveYear)
                            {   // Year but no album
                                nowPlayingString += ", " + yearString;
                            }
                        }
                        else
                        {   // No album or artist
                            if (haveYear)
                            {   // Year but no album or artist
                                nowPlayingString += yearString;
                            }
                        }
                    }
                    
                    // Append the right close paren
                    nowPlayingString = nowPlayingString + ")"; 
                }
                else
                {   // The audio item just has a title.
                    nowPlayingString = searchString;
                }
                
                // Items with a link also get their URI appended after a space.
                if (item.hasShareableUri())
                {   // Add the source for this item
                    if (nowPlayingString.length() > 0)
                    {   // Add a separator
                        nowPlayingString += " ";
                    }
                    nowPlayingString += item.uri;
                }
            }
            else
            {   // The item has no title, so use the source path.
                // With no title, the URI is used alone, and an empty URI leaves an empty string.
                searchString = item.uri;
                if ((searchString != null) && (searchString.length() > 0))
                {
                    nowPlayingString = item.uri;
                }
            }
        }
        // The result is always wrapped in the listening_to text, even when the built part is
        // empty.
        nowPlayingString = getString(R.string.listening_to, nowPlayingString);
        return nowPlayingString;
    }
    
    /*********************************************************************
     * 
     * This sees if permission is needed and if so, requests it,
     * saving the specified type and index values for later use.
     * Otherwise, it sets the track as ringtone, notification or alarm.
     * 
     ********************************************************************/
    private void requestRingtoneWithPermission(final int type, 
        final int index)
    {
        // Stored before any branch because the rationale dialog, the permission result and the
        // write-settings result all read these fields later instead of receiving them as
        // arguments.
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = index;
        
        // Verify if the user has granted permission to write files.
        if (ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 
                PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                final DialogInterface.OnClickListener yesClickListener =
                    new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int choiceButton)
                    {
                        // Both buttons arrive through this one listener and are told apart by the
                        // button code; any choice other than the positive button drops the pending
                        // request.
                        switch (choiceButton)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The ringtone type doubles as the permission request code so
                                // onRequestPermissionsResult can tell which sound to set.
                                ActivityCompat.requestPermissions(Radio85886.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRingtoneType);
                                break;
                                
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                
                final DialogInterface.OnCancelListener cancelListener = 
                    new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {   // User cancelled the permission request
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    yesClickListener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(
                   this,
                   new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                   type);
            }
        }
        else
        {   // Permission has already been granted
            
            // Permission is already held, so the sound is set at once; type must be one of the
            // three MENU_GROUP values, and anything else is silently ignored.
            switch (type)
            {
                case MENU_GROUP_RINGTONE:
                    setRingtoneFromTrack(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_GROUP_NOTIFICATION:
                    setRingtoneFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_GROUP_ALARM:
                    setRingtoneFromTrack(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }         
            
            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }
    }
    
    /*********************************************************************
     * 
     * This starts asynchronous playlist loading.
     * 
     ********************************************************************/
    private void startPlaylistLoad(long maxAgeMillis)
    {
        Intent loadIntent = new Intent(
            "com.dorvavia.Disco.Radio.Radio85886.PlaylistManager.action.LOAD", null, this,
            Radio85886_PlaylistManager.class);
        // The same file name is used for loading, saving and expanding; they must match for a
        // saved playlist to be found again.
        loadIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio85886_playlist.json");
        loadIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }
    
    /*********************************************************************
     * 
     * This sets shuffle mode on the playlist and service (when it is
     * connected) and saves it to preferences.
     * 
     ********************************************************************/
    private void setShuffleMode(ShuffleMode mode, String messageString)
    {
        if (playlist != null)
        {
            // Both the activity's and the service's playlist are set, because they can be separate
            // objects.
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPlaybackPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // The mode is stored by enum name under PLAYLIST_MODE; commit writes synchronously
                // before returning.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((messageString != null) && (messageString.length() > 0))
        {   // Show a toast with the shuffle mode
            showToast(messageString);
        }
    }
    
    private void applyToolbarColor(int color)
    {
        ImageView imageView = null;
        TextView textView = null;
        // -1 means take the icon color from the toolbar theme; without a theme resource iconColor
        // keeps its previous value.
        if (color == -1)
        {   // Use the color of the default toolbar theme 
            int resId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (resId != 0)
            {   // Get the icon color for the default toolbar theme  
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                iconColor = color;
            }
        }
        else
        {   // Use this color 
            iconColor = color;
        }
        
        // The accent color starts out as the icon color, and is taken
        // from the toolbar theme when there is one.
        accentColor = iconColor;
        int resId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (resId != 0)
        {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), iconColor);
        }
        
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(iconColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(iconColor);
        }
        
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null)
        {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /*********************************************************************
     * 
     * This sets repeat mode on the playlist and service (when it is
     * connected) and saves it to preferences.
     * 
     ********************************************************************/
    private void setRepeatMode(RepeatMode mode, String messageString)
    {
        if (audioService != null)
        {
            // Repeat goes through the service's setter, while the activity's playlist field is set
            // directly.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPlaybackPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored by enum name under REPEAT_MODE in the same preferences as the shuffle
                // mode.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((messageString != null) && (messageString.length() > 0))
        {   // Show a toast with the repeat mode
            showToast(messageString);
        }
    }
    
    /*********************************************************************
     * 
     * This shows a toast with the specified string
     * 
     ********************************************************************/
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            // One Toast is reused, so a new message replaces the one on screen instead of queuing
            // behind it.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    /*********************************************************************
     * 
     * This shows the specified message, and the
     * specified listeners for when the user's response to the message
     * is received.
     * 
     ********************************************************************/
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener yesClickListener, 
        DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, yesClickListener)
            .setNegativeButton(android.R.string.cancel, yesClickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }
    
    /*********************************************************************
     * 
     * This hands the playlist to the playlist manager and asks it to
     * save the playlist to its file.
     * 
     ********************************************************************/
    private void savePlaylistToFile()
    {
        Intent intent = new Intent(
            "com.dorvavia.Disco.Radio.Radio85886.PlaylistManager.action.SAVE", null, this,
            Radio85886_PlaylistManager.class);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio85886_playlist.json");
        // The playlist is passed through the manager's static holder, not the intent, so it must
        // be set before startService.
        Radio85886_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    /*********************************************************************
     * 
     * This returns a SharedPreferences object which can be used to get
     * or set playlist information.
     * 
     ********************************************************************/
    private SharedPreferences getPlaybackPreferences()
    {
        return getSharedPreferences(
            "com.dorvavia.Disco.Radio.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /*********************************************************************
     * 
     * This returns the shuffle mode for this playlist.
     * 
     ********************************************************************/
    private ShuffleMode resolveShuffleMode()
    {
        String savedMode = getPlaybackPreferences().getString("PLAYLIST_MODE", null);
        ShuffleMode result = savedMode != null ? ShuffleMode.valueOf(savedMode) : null;
        if (result == null)
        {   // Get from the playlist if one is available
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {   // Get the shuffle mode associated with the audio service
                return audioService.getShuffleMode();
            }
            result = ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /*********************************************************************
     * 
     * This stores the first completely visible track number in the
     * list view, the player state and the current track number in 
     * shared preferences.
     * 
     ********************************************************************/
    private void savePlaybackState()
    {
        int visibleTrackIndex = 0;
        
        // Get the index of the first visible track index
        if (layoutManager != null)
        {
            visibleTrackIndex = layoutManager.
                findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible; 0 is
            // stored instead so the restore scroll stays in range.
            if (visibleTrackIndex == -1)
            {
                visibleTrackIndex = 0;
            }
            
            // These keys go to this activity's own preferences, not the playback preferences file
            // that holds shuffle and repeat modes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", visibleTrackIndex);
                    
                    if (playlist != null)
                    {
                        editor.putString("playerState", 
                            playlist.playbackState.name());
                        editor.putInt("currentTrack", 
                            playlist.getCurrentIndex());
                    }
                    
                    editor.commit();
                }
            }
        }
    }

    /*********************************************************************
     * 
     * This returns a value indicating whether or not the service's
     * player is playing the local playlist.
     * 
     ********************************************************************/
    private boolean isServicePlayingPlaylist()
    {
        // True only when the service is bound, this activity has a playlist, and the service's
        // playlist is the same one.
        boolean isPlaying = ((audioService != null) &&
        (playlist != null) &&
        playlist.isSamePlaylist(audioService.getPlaylist()));
        return isPlaying;
    }

    /*********************************************************************
     * 
     * This returns whether the specified file of the audio cache exists.
     * 
     ********************************************************************/
    private boolean isCachedFilePresent(String path)
    {
        // False when the cache service is not bound or the path is null or empty; otherwise the
        // path is resolved through the cache service before the check.
        return (audioCacheService != null) && (path != null) && (path.length() > 0) &&
            new File(audioCacheService.getFilePath(path)).exists();
    }

    /*********************************************************************
     * 
     * This returns whether the specified source differs from the last
     * bad HTML source.
     * 
     ********************************************************************/
    private boolean isNewHtmlSource(String source)
    {
        // A null source is never treated as new.
        return (source != null) && !source.equals(lastBadHtml);
    }

    /*********************************************************************
     * 
     * This synchronizes the specified playlist with the playlist of
     * the audio service and hands it to the service.
     * 
     ********************************************************************/
    private void synchronizePlaylistWithService(Playlist newPlaylist)
    {
        // Carries the service's current track and playback state over to a freshly loaded or
        // expanded playlist, then hands that playlist to the service; with no service bound, or a
        // null playlist, nothing happens.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                // When the service already holds an equal playlist, its current index is taken as
                // it is and only the playback state is copied below.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // The service is playing some other playlist, so it is left alone and never
                    // receives newPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The stored index is trusted only if it still points at the item the service
                    // is actually playing; otherwise the item is searched for again in the new
                    // playlist.
                    if ((index == -1) ||
                        !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {   // Find the service's current item in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            // Look the item up by equality first and fall back to its URI, so an
                            // entry whose other fields changed in the new playlist is still found.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 (item not found, or no current item) leaves the new
                    // playlist's own current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The state is copied even when the playlists are equal, so the list rows show the
                // service's playing or paused state straight away.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /********************************************************************/
    /*             Called when user clicks on an item in the list       */
    /********************************************************************/
    @Override
    public final void onItemClick(int trackIndex)
    {
        // A negative index, meaning no row, is ignored.
        if (trackIndex < 0)
        {   // We need a non-negative track index
            return;
        }

        playTrackAt(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }
    
    /********************************************************************/
    /*       Called when user clicks and holds on a track in the list   */
    /********************************************************************/
    @Override
    public final void onCreateItemContextMenu(
            ContextMenu menu, int trackIndex)
    {
        if ((playlist != null) && (playlist.isValidIndex(trackIndex)))
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {   // Display track info for the track
                menu.setHeaderTitle(item.title);
                // The track index goes in as the item id, which onContextItemSelected reads back
                // to find the track.
                menu.add(
                    MENU_GROUP_TRACKINFO,
                    trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {   // Unlikely to happen
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            // Allow user to set ringtone on devices with telephony
            if (canSetRingtone && hasTelephony())
            {
                menu.add(
                    MENU_GROUP_RINGTONE,
                    trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (canSetNotificationSound)
            {
                menu.add(
                    MENU_GROUP_NOTIFICATION,
                    trackIndex, 0, 
                    R.string.audio_context_menu_notification_sound);
            }
            
            if (canSetAlarmSound)
            {
                menu.add(
                    MENU_GROUP_ALARM,
                    trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            
            if (canShare)
            {
                menu.add(
                    MENU_GROUP_SHARE,
                    trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    /********************************************************************/
    /*   Activity title for analytics                                   */
    /********************************************************************/
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio85886_activity_title);
    }

    /********************************************************************/
    /*   Activity type for analytics                                    */
    /********************************************************************/
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /********************************************************************/
    /*   Indicates whether or not to handle window background color.    */
    /********************************************************************/
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /********************************************************************/
    /* Returns the class names of the parent activities                 */
    /********************************************************************/
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /********************************************************************/
    /*   Indicates whether this is a detail activity.                   */
    /********************************************************************/
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /********************************************************************/
    /* Returns a boolean indicating whether the parent activity can be  */
    /* reached.                                                         */
    /********************************************************************/
    @Override
    protected boolean isParentReachable()
    {
        return parentReachability.isReachable(this, "material");
    }

    /********************************************************************/
    /*   isToolbarEnabled.  This is true if we want a toolbar at the    */
    /*   top of the Activity.                                           */
    /********************************************************************/
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    /********************************************************************/
    /*   This is called when an activity you launched exits, giving
     * you the requestCode you started it with, the resultCode it 
     * returned, and any additional data from it.                       */
    /********************************************************************/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, 
        Intent returnData)
    {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
        {
            // Check to see if we now have permission to write
            // system settings, such as ringtone, notification
            // sound, and alarm sound.
            if (canWriteSystemSettings())
            {
                // Both values are -1 when nothing is pending; otherwise the flow is re-entered so
                // the storage permission is checked next, after write-settings has been granted.
                if ((pendingRingtoneType != -1) &&
                    (pendingTrackIndex != -1))
                {
                    requestRingtoneWithPermission(this.pendingRingtoneType,
                        this.pendingTrackIndex);
                }
            }
            else
            {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, returnData);
    }

    /********************************************************************/
    /*                     User or app is leaving Activity on screen    */
    /********************************************************************/
    @Override
    protected void onUserLeaveHint()
    {
        
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /*********************************************************************
     * 
     * OnCreate() is called by the system when the Activity is first 
     * created.
     * 
     ********************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Set up broadcast receivers
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Radio85886_activity_title);
        
        // Top-of-screen playback controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the ids declared inside radio_controls, so the play, pause and stop
            // lookups below find those buttons.
            stub.setInflatedId(View.NO_ID);
            
            View inflated = stub.inflate();
            if (inflated == null)
            {   // Turn off the visibility
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        
        // Each item always has the same size.
        recyclerView.setHasFixedSize(true);
        
        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // Get the current station number for this activity
        if (cachedSourceId == -1)
        {
            // -1 means the station index has not been read yet, so it is looked up once.
            cachedSourceId = StationNames.getDefaultIndex(this);
        }
    
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key strings read here must match those written in onSaveInstanceState, including
            // "LastBad7Html" exactly as it is spelt.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            
            // A non-null item means a track info lookup was under way when the state was saved.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                gettingTrackInfo = true;
            }
            
            trackInfoTitle          = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum          = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist         = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear           = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast      = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription    = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY        = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // Restores the status line directly; it is overwritten once the service reports
                // its state.
                setTrackTitle(statusText);
            }
        
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction      = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable     = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // Check to see if we have been called to start a specific track
        // for auto-play.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null)
        {
            // -1 means no track was requested; a valid index is started once the service is bound
            // or the playlist view is filled.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoStartPending = false;
        
        // A load that is already running will report back through the playlist receiver, so no
        // second load is started here.
        if (!Radio85886_PlaylistManager.isLoading(this))
        {   // Loading playlist is not in progress.
            
            // Check if all items are "local" files whose attributes
            // can be expanded.
            playlistExpandable = Playlist.isExpandable(
                this, R.array.Radio85886_track_types, R.array.Radio85886_track_files);
            if (playlistExpandable)
            {   // Show the "Refresh" action for the playlist.
                needRefreshAction = true;
                
                // Saved playlists older than 86,400,000 ms (24 hours) are not used.
                long expirationTime = 86400000L;
                if (showingTrackInfo || gettingTrackInfo)
                {   // Force a refresh - we are recovering from rotation.
                    // A max age of 0 rejects any saved copy, so the playlist is read afresh while
                    // track info is being shown again after a restart.
                    expirationTime = 0L;
                }
                startPlaylistLoad(expirationTime);
            }
            else
            {   // Build the playlist from the resource arrays.
                // Playlists that cannot be expanded are built in place from the four resource
                // arrays and shown without the playlist manager.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.name = "Radio85886/radio_playlist_404187_432666_85886";
                expander = expander.fromResources(this,
                    R.array.Radio85886_track_files,
                    R.array.Radio85886_track_titles,
                    R.array.Radio85886_track_descriptions,
                    R.array.Radio85886_track_types);
                expander.source = PlaylistSource.AUTOMATIC;
                expander.shuffleMode = resolveShuffleMode();
                expander.repeatMode = RepeatMode.OFF;
                expander.id = this.getClass().getName();
                playlist = expander.build();
                
                // Load the list of audio items into the recycler view
                refreshPlaylistView();
            }
        }
        else
        {   // Loading playlist is in progress.  
            // With saved state, playlistExpandable and needRefreshAction were restored above and
            // are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio85886_track_types,
                    R.array.Radio85886_track_files);
                
                // Set refresh icon visible
                needRefreshAction = playlistExpandable;
            }
            
            // The spinner is requested now; if the menu does not exist yet it starts once
            // onCreateOptionsMenu runs.
            if (Radio85886_PlaylistManager.isExpanding(this))
            {
                // Start spinner in action bar
                updateRefreshMenuItem();
            }
        }
        
        // Let the volume buttons control the music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Load the ad
        LinearLayout outerAdLayout = (LinearLayout)findViewById(
            R.id.contentAdLayout);
        
        AdManager.loadContentAd(this, outerAdLayout);
        
        // Save the display rotation we started out with.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        
        applyToolbarColor(-1);
    }
    
    /*******************************************************************/
    /* A place to create dialogs                                       */
    /*******************************************************************/
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result = null;
        ProgressDialog progressDialog = null;
        switch (id)
        {
            case DIALOG_GETTING_TRACK_INFO:
            {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(
                    getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {   // The progress dialog was cancelled.
                            // Cancelling the progress dialog stops the running lookup so its
                            // result cannot open the info dialog afterwards.
                            if (trackInfoLoader != null)
                            {
                                trackInfoLoader.cancel(true);
                                trackInfoLoader = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }   
                });
                
                result = progressDialog;
                break;
            }
            case DIALOG_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);
                
                result = 
                    new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title) 
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int button)
                        {
                            showingTrackInfo = false;
                        }})
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }})
                    .create();
                break;
            }
                        
            default:
            {
                result = super.onCreateDialog(id); 
                break;
            }
        }
        return(result);
    }
    
    /*********************************************************************
     * 
     * onCreateOptionsMenu is called by the system to create the
     * options menu.
     * 
     ********************************************************************/
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        
        if (showShareAction)
        {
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
        {
            menu.removeItem(R.id.share);
        }
        
        // Get a reference to the refresh menu item and start
        // the progress spinner if that is pending.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Starts a spinner requested before the menu existed, for example while an expansion
            // was already running at startup.
            if (startProgressWhenReady)
            {
                 updateRefreshMenuItem();
            }
        }
        else
        {
            // Dropping the reference makes later spinner requests wait instead of using a removed
            // item.
            refreshMenuItem = null;
            
            // Don't show the refresh action if it is not being used
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    
    /*********************************************************************
     * 
     * onOptionsItemSelected is called by the system when an item in the
     * options menu is selected.
     * 
     ********************************************************************/
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
    
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                break;
                
            case R.id.refresh:
            {
                // Save the selected track index for later use
                savePlaybackState();
                
                // Rebuild the playlist
                expandPlaylist();
                
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
                
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;
                
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;
                
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;
                
            case R.id.share:
            {
                // Share what we're listening to
                String listeningToText = "";
                // While the service is active, its now-playing text is shared unless it is the
                // no-track text; the current item's URI is appended when it has a link.
                if ((audioService != null) &&
                    audioService.hasTrack())
                {
                    String nowPlayingTitle = audioService.getNowPlayingText();
                    if ((nowPlayingTitle != null) && (nowPlayingTitle.length() > 0) &&
                        !nowPlayingTitle.equals(getString(R.string.no_track)))
                    {
                        listeningToText = 
                            getString(R.string.listening_to, nowPlayingTitle);
                    }
                    
                    AudioItem currentAudioItem = audioService.getCurrentItem();
                    if ((currentAudioItem != null) && currentAudioItem.hasShareableUri())
                    {
                        if (listeningToText.length() > 0)
                        {   // Add a separating space
                            listeningToText += " ";
                        }
                        listeningToText += currentAudioItem.uri;
                    }
                }
                else if ((playlist != null) && 
                    (playlist.getCurrentIndex() != -1))
                {
                    listeningToText = buildNowPlayingText(playlist.getCurrentItem());
                }
                    
                // With nothing else to share, the station name stands in.
                if (listeningToText.length() == 0)
                {   // Fall back to the station name
                    listeningToText = 
                        getString(
                            R.string.listening_to,
                            StationNames.getName(this, cachedSourceId));
                }
                
                // Share
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                startActivity(shareIntent);
                break;
            }

            // handled is left false so the base class also sees the shuffle selection.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
        
            case R.id.stop:
                if (audioService != null)
                {   // Tell it to stop
                    Intent intent = new Intent(audioService.getStopAction(), 
                        null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            
            default:
            {
                handled = false;
                break;
            }
        }
    
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saved on every pause so the list position and current track survive the activity being
        // stopped.
        savePlaybackState();
        configChanging = false;
    }

    /********************************************************************/
    /*                  Called when this activity becomes visible.      */
    /********************************************************************/
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    /*
     * This indicates that the configuration is changing
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /*******************************************************************/
    /* A place to prepare for dialog display.                          */
    /*******************************************************************/
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        TextView textView = null;
        View heading = null;
        View line = null;
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            // Rows with empty text are hidden with GONE so they take no space; filled rows are
            // shown and set.
            if (showingTrackInfo && (trackInfoView != null))
            {
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    String trackInfo = trackInfoTitle;
                    if ((trackInfo == null) || (trackInfo.length() <= 0))
                    {
                        trackInfo = getString(R.string.track_has_no_title);
                    }
                    textView.setText(trackInfo);
                }

                // Show/hide the artist
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && 
                    (trackInfoArtist.length() > 0))
                {   // Turn on layout
                    if (heading != null)
                    {  
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {  
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {  
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {   // Turn off the layout
                    if (heading != null)
                    {  
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {  
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {  
                        textView.setVisibility(View.GONE);
                    }
                }
                
                // Show/hide the album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && 
                    (trackInfoAlbum.length() > 0))
                {   // Turn on layout
                    if (heading != null)
                    {  
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {  
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {  
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {   // Turn off the layout
                    if (heading != null)
                    {  
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {  
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {  
                        textView.setVisibility(View.GONE);
                    }
                }

                // Show/hide the year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && 
                    (trackInfoYear.length() > 0))
                {   // Turn on layout
                    if (heading != null)
                    {  
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {  
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {  
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {   // Turn off the layout
                    if (heading != null)
                    {  
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {  
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {  
                        textView.setVisibility(View.GONE);
                    }
                }
            
                // Show/hide the ShoutCast details
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && 
                    (trackInfoShoutcast.length() > 0))
                {   // Turn on layout
                    if (heading != null)
                    {  
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {  
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {  
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {   // Turn off the layout
                    if (heading != null)
                    {  
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {  
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {  
                        textView.setVisibility(View.GONE);
                    }
                }
            
                // Show/hide the description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && 
                    (trackInfoDescription.length() > 0))
                {   // Turn on layout
                    if (heading != null)
                    {  
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {  
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {  
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        
                        // Restore the scroll position of the shown text
                        final ScrollView scrollView = (ScrollView)trackInfoView
                            .findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll happens after the text has been laid out;
                            // scrolling earlier could be cut short by the old height.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(
                                        0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {   // Turn off the layout
                    if (heading != null)
                    {  
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {  
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {  
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Each time the progress dialog is prepared a new lookup starts for trackInfoItem; a
            // null item just closes the dialog.
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {   // The item is a live stream.

                    // If we have already loaded this, no need to reload.
                    if (isNewHtmlSource(item.uri))
                    {
                        // Save the current audio item for further use
                        trackInfoItem = item;
                                                
                        // Get ShoutCast metadata
                        StreamInfoTask loader
                            = new StreamInfoTask(
                                new StreamInfoTask.ResultListener()
                            {
                                @Override
                                public void onResult(StreamInfo info)
                                {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String url, int reason)
                                {
                                    // Only error codes -3 and -1 keep the address
                                    switch (reason)
                                    {
                                    case StreamInfoTask.ERROR_NO_SERVER:
                                    case StreamInfoTask.ERROR_NOT_STATS_PAGE:
                                        lastBadHtml = url;
                                        break;
                                    }
                                }
                            });
                        trackInfoLoader = loader;
                        loader.execute(new String[]{ item.uri });
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                
                // Save the current audio item for further use
                trackInfoItem = item;
                
                TrackInfoCallback listener = new TrackInfoCallback()
                {
                    @Override
                    public void onTrackInfo(TrackInfo trackInfo)
                    {
                        // Dialog 3 is removed before dialog 2 is shown, so the two are never open
                        // together.
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        trackInfoLoader = null;
                        trackInfoTitle = item.title;
                        // Without track info, artist, album and year are blank. Title and
                        // description always come from the item.
                        if (trackInfo != null)
                        {
                            trackInfoArtist = trackInfo.artist;
                            trackInfoAlbum = trackInfo.album;
                            trackInfoYear = trackInfo.year;
                        }
                        else
                        {
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                        }
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        trackInfoItem = null;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
                
                if (item.isAsset())
                {
                    // Read the metadata from the asset file.
                    MetadataLoader loader = new MetadataLoader(listener);
                    trackInfoLoader = loader;
                    try
                    {
                        String sourceUri = item.uri;
                        String sourceFolder = (this.playlist != null ? this.playlist.folder : null);
                        // With folder "music" and URI "a.mp3" the asset path is "music/a.mp3"; a
                        // null or empty folder uses the URI alone.
                        String fileUri = ((sourceFolder != null) &&
                            !"".equals(sourceFolder)) ?
                                sourceFolder + "/" + sourceUri : sourceUri;
                        loader.execute(new AssetFileDescriptor[]{ getAssets().openFd(fileUri) });
                        return;
                    }
                    catch (IOException e)
                    {
                        // A missing asset still opens the dialog with the item's own data, so the
                        // progress dialog does not stay on screen.
                        e.printStackTrace();
                        
                        trackInfoLoader = null;
                        trackInfoItem = null;
                     
                        if (uiHandler != null)
                        {
                            // Posted rather than called directly so the dialog switch happens
                            // after onPrepareDialog has returned.
                            uiHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showTrackInfo(item, StreamInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                
                // Get the file metadata
                FileInfoTask loader = new FileInfoTask(listener);
                trackInfoLoader = loader;
                loader.execute(new String[]{ item.uri });
                return;
            }
            
            // There is no item to get info for, so remove the dialog
            if (uiHandler != null)
            {
                uiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            // The request code is the menu group passed to requestPermissions, which is how the
            // result is mapped back to the ringtone, notification or alarm type.
            case MENU_GROUP_RINGTONE:
            {
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {   // The permission has been granted, so proceed
                    setRingtoneFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);       
                }
                break;
            }
            case MENU_GROUP_NOTIFICATION:
            {
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {   // The permission has been granted, so proceed
                    setRingtoneFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MENU_GROUP_ALARM:
            {
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {   // The permission has been granted, so proceed
                    setRingtoneFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        
        // The pending values are cleared after every result, granted or denied, so a later result
        // cannot reuse an old track index.
        this.pendingRingtoneType = -1;                       
        this.pendingTrackIndex = -1;
    }
    
    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        if (playlistExpandable)
        {
            AdManager.refresh();
            
            // Check the state of the playlist manager
            PlaylistStatus status = Radio85886_PlaylistManager.readStatus(this);
            // After a restart, an expanded but unsaved playlist is expanded again, and a saved one
            // is reloaded if it is under 24 hours old.
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {   // Load the saved playlist
                startPlaylistLoad(86400000L);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /*********************************************************************
     * 
     * Saves the track info and refresh state of the activity.
     * 
     ********************************************************************/
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        // Saved only while a lookup is under way; onCreate treats its presence as a lookup to
        // resume.
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        
        outState.putString("LastBad7Html",
            lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        // Save the scroll position for showing track info if needed
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        
        // Put the display state of the spinner on the refresh action 
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        outState.putString("StatusText", statusText);
    }
    
    /********************************************************************/
    /*           Called when the activity becomes visible               */
    /********************************************************************/
    @Override
    protected void onStart()
    {
        super.onStart();
        
        streamMode = PodcastPreferences.getPlayerType(this);
        
        // Bind to audio service
        if (!serviceConnected && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent(
                "com.dorvavia.Disco.Radio.audio.action.START", 
                null, this, AudioService.class);
            // The service is bound with the same player type value this activity gives it through
            // playerType elsewhere.
            intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection,
                BIND_AUTO_CREATE);
        } 
        
        // Bind to the audio cache service
        if (!cacheServiceConnected)
        {
            bindService(new Intent(this, AudioCacheService.class),
                cacheServiceConnection, BIND_AUTO_CREATE);
        }
        
        // Register our AudioService receiver
        if (audioReceiver == null)
        {
            IntentFilter filter = 
                new IntentFilter(
                    "com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED");
            filter.addAction(
                "com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                "com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED");
            filter.addAction(
                "com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED");
            filter.addAction(
                "com.dorvavia.Disco.Radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(
                    audioReceiver, filter);
            }
        }
        
        // Register our Set Ringtone Service receiver
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = 
                new IntentFilter(
                    "com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
                "com.dorvavia.Disco.Radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(
                    ringtoneReceiver, filter);
            }
        }
        
        // Register our PlaylistManager service results receiver
        if (playlistReceiver == null)
        {
            IntentFilter filter = 
                new IntentFilter(
                    "com.dorvavia.Disco.Radio.Radio85886.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                "com.dorvavia.Disco.Radio.Radio85886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                "com.dorvavia.Disco.Radio.Radio85886.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                "com.dorvavia.Disco.Radio.Radio85886.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                "com.dorvavia.Disco.Radio.Radio85886.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(
                    playlistReceiver, filter);
            }
        }
        
        // Done last so the controls reflect a service that is already bound.
        refreshPlaybackUi();
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        
        // Save the playlist if necessary
        if (playlistExpandable && 
            !Radio85886_PlaylistManager.isSaving(this))
        {
            savePlaylistToFile();
        }
        
        // Stop the playlist cache synchronization task, if it is running.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        
        // Disconnect from the player service
        if (serviceConnected)
        {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            // Reset with serviceConnected so the next onStart binds again.
            serviceBindRequested = false;
        }
        
        // Disconnect from the audio cache service
        if (cacheServiceConnected)
        {
            unbindService(cacheServiceConnection);
            cacheServiceConnected = false;
        }
        
        // Disconnect service broadcast receiver
        if (audioReceiver != null)
        {
            // Each receiver is nulled after unregistering, so onStart creates and registers a
            // fresh one; the two methods must stay paired.
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        
        // Disconnect ringtone service broadcast receiver
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        // Disconnect playlist manager receiver
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        if (currentTimeView != null)
        {
            currentTimeView.removeCallbacks(positionUpdater);
        }
        if (seekBar != null)
        {
            seekBar.removeCallbacks(positionUpdater);
        }
        stopBlinking();
        
        // Clearing the cached title view makes the next refreshPlaybackUi write the now-playing
        // title again; the seek bar is looked up again the next time it is needed.
        trackTitleView = null;
        
        seekBar = null;
        
        hideRefreshSpinner();
    }

    /*********************************************************************
     * 
     * This hook is called when the toolbar colors are calculated and
     * ready, so that the controls can be colored accordingly.
     * 
     ********************************************************************/
    @Override
    protected void onToolbarSwatchReady(int swatchColor, 
        int textColor)
    {
        LinearLayout controlLayout = null;
        
        // A swatch of -1 leaves the controls' background as it is and only recolors the icons and
        // text.
        if (swatchColor != -1)
        {   // Save the toolbar color
            toolbarColor = swatchColor;
            
            // Set color of the controls layout
            controlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlLayout != null)
            {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        
        applyToolbarColor(textColor);
    }
    
    /*********************************************************************
     * 
     * This asks the playlist manager to expand the playlist from the
     * resource arrays and to save it afterwards.
     * 
     ********************************************************************/
    private void expandPlaylist()
    {
        // The application context is used for the intent, so it does not hold on to this activity.
        Intent intent = new Intent(
            "com.dorvavia.Disco.Radio.Radio85886.PlaylistManager.action.EXPAND", null, 
            getApplicationContext(), Radio85886_PlaylistManager.class);
        
        // Parameters for expansion
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.name = "Radio85886/radio_playlist_404187_432666_85886";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = resolveShuffleMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.id = this.getClass().getName();
        // The template playlist is put in the manager's static holder before the service starts,
        // because the intent carries only resource ids and the file name.
        Radio85886_PlaylistManager.setCurrentPlaylist(expander.build());
        
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio85886_track_files);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio85886_track_titles);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio85886_track_descriptions);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio85886_track_types);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio85886_playlist.json");
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        
        // Start the spinner in the action bar
        updateRefreshMenuItem();
    }

    /*******************************************************************/
    /* This loads the playlist into the recycler view, restores the    */
    /* saved list position and starts any pending auto-play.           */
    /*******************************************************************/
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {   // Nothing to do
            return;
        }
        
        // The adapter is created once; later loads hand the new playlist to the existing adapter
        // so the list keeps its place.
        if (recyclerView.getAdapter() == null)
        {   // Create the adapter
            recyclerView.setAdapter(new AudioListAdapter(
                this, this, this, playlist,
                R.layout.audio_list_row_radio85886));
        }
        else
        {   // Refresh the adapter
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        
        // Load in the last position that the user had in the list
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // "listIndex" is written by savePlaybackState to the same activity preferences; 0 when
            // nothing was saved.
            int positionToUse = prefs.getInt("listIndex", 0);
            
            if (layoutManager != null)
            {
                this.layoutManager.scrollToPosition(positionToUse);
            }
        }
        
        // Synchronize the playlist's cache states with the cache service
        if (audioCacheService != null)
        {
            cacheTask = new PlaylistSyncTask();
            cacheTask.owner = this;
            cacheTask.execute();
        }
        
        // Start any pending auto-play
        if ((playlist != null) && (audioService != null))
        {
            // A requested track is started only when the service is stopped, or paused on another
            // playlist; a service playing or paused on this playlist is not interrupted.
            if (pendingAutoPlayTrack >= 0)
            {   // We need to service the pending auto-play track
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {   // Start playing the specified item
                    playTrackAt(pendingAutoPlayTrack);
                }
                // Cleared whether or not it started, so a requested track is served at most once.
                pendingAutoPlayTrack = -1;
            }
            else
            {
                if (!autoStartPending)
                {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {   // Start playing the first item
                    playTrackAt(0);
                }
            }
            
            autoStartPending = false;
        }
    }    

    /*******************************************************************/
    /* This starts the refresh spinner, or remembers to start it once  */
    /* the refresh menu item is available.                             */
    /*******************************************************************/
    private void updateRefreshMenuItem()
    {
        // With no menu item yet, the request is remembered and carried out by onCreateOptionsMenu.
        if (refreshMenuItem == null)
        {   // The menu isn't showing yet
            startProgressWhenReady = true;
        }
        else
        {   // The menu item is available, so use it
            startProgressWhenReady = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /*******************************************************************/
    /* This hides the refresh spinner, if any.                         */
    /*******************************************************************/
    private void hideRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clears the pending request too, so a later menu creation does not start the spinner
        // again.
        startProgressWhenReady = false;
    }

    /*********************************************************************
     * 
     * Handles clicks on the playback controls.
     * 
     ********************************************************************/
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            final int viewId = v.getId();
            
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {   // First, synchronize the service with our playlist
                    audioService.setPlaylist(playlist);
                    
                    audioService.playerType = 3;
                            
                    // Then start it playing
                    Intent intent = new Intent(audioService.getPlayAction(), 
                        null, this, audioService.getClass());
                    // The service starts at the playlist's current index, and is handed this
                    // playlist first so the index refers to it.
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX",
                        trackIndex);
                    intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), 
                        null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {   // Tell it to stop
                    Intent intent = new Intent(audioService.getStopAction(), 
                        null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // When the service plays this playlist it changes track; otherwise only the
                // highlighted row moves and no playback starts.
                if (isServicePlayingPlaylist())
                {   // The service is playing *this* playlist, 
                    // so send it to play the previous item
                    Intent intent = new Intent(audioService.getPreviousAction(), 
                        null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {   // Move to the previous item in the playlist
                    playlist.previous();
                    
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {   // There is no playlist yet
                    Toast.makeText(this, 
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (isServicePlayingPlaylist())
                {   // The service is playing *this* playlist, 
                    // so send it to play the next item
                    Intent intent = new Intent(audioService.getNextAction(), 
                        null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {   // Move to the next item in the playlist
                    playlist.next(AdvanceReason.MANUAL);
                    
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {   // There is no playlist yet
                    Toast.makeText(this, 
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {   // Toggle between sequential and shuffle
                ShuffleMode mode = resolveShuffleMode();
                
                if (mode == ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(ShuffleMode.SHUFFLE, 
                        getString(R.string.audio_shuffle_is_on));
                }
                else
                {   // Not sequential
                    setShuffleMode(ShuffleMode.SEQUENTIAL, 
                        getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {   // Advance to the next repeat mode
                // The next mode is picked from the playlist's current mode.
                RepeatMode mode = (playlist != null ? playlist.repeatMode : RepeatMode.OFF);
                
                switch (mode)
                {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, 
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, 
                            getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, 
                            getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }
    
    /*******************************************************************/
    /* Handles the selection of a track's context menu item.           */
    /*******************************************************************/
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // The item id carries the track index given in onCreateTrackContextMenu; -1 means the item
        // did not come from that menu.
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId)
        {
            case MENU_GROUP_TRACKINFO:
                if (this.playlist != null)
                {
                    // getItem is called with the track index from the item id; a null result shows
                    // nothing.
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null)
                    {   // Get the track info for this item
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
                
            case MENU_GROUP_RINGTONE:
                // Setting a sound needs two grants in order: write-settings first, then storage;
                // requestRingtoneWithPermission handles the second.
                if (this.canSetRingtone)
                {   // Setting the ringtone needs permission to write
                    // system settings.
                    if (canWriteSystemSettings())
                    {
                        requestRingtoneWithPermission(
                            MENU_GROUP_RINGTONE, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(MENU_GROUP_RINGTONE, itemId);
                    }
                    return true;
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (this.canSetNotificationSound)
                {
                    if (canWriteSystemSettings())
                    {
                        requestRingtoneWithPermission(
                            MENU_GROUP_NOTIFICATION, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION, itemId);
                    }
                    return true;
                }
                break;
            case MENU_GROUP_ALARM:
                if (this.canSetAlarmSound)
                {
                    if (canWriteSystemSettings())
                    {
                        requestRingtoneWithPermission(
                            MENU_GROUP_ALARM, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(MENU_GROUP_ALARM, itemId);
                    }
                    return true;
                }
                break;
            case MENU_GROUP_SHARE:
                if (this.canShare)
                {   // Share plain text about the selected track
                    Intent shareIntent = null;
                    if (this.playlist != null)
                    {
                        AudioItem selectedItem = this.playlist.getItem(itemId);
                        if (selectedItem != null)
                        {
                            String listeningToText = buildNowPlayingText(selectedItem);
                            if (listeningToText.length() == 0)
                            {   // Fall back to the station name
                                listeningToText = 
                                    getString(
                                        R.string.listening_to,
                                        StationNames.getName(this, cachedSourceId));
                            }
                            
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                        }
                        else
                        {   // There was a problem getting the selected item
                            Toast.makeText(this, 
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    
                    if (shareIntent != null)
                    {   // Start the share activity
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
                
            default:
            {
                switch (groupId)
                {
                    case 11:
                    {   // Download, then play
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if ((audioItem != null) && audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream())
                            {
                                // Create a play intent that is sent to the
                                // player service when the download is
                                // completed.
                                int requestCode = IdGenerator.next(); 
                                Playlist tempPlaylist = playlist;
                                String trackTitle = audioItem.title;
                                Intent playAfterDownloadIntent = new Intent(
                                    "com.dorvavia.Disco.Radio.audio.action.PLAY", null, this,
                                    AudioService.class);
                                playAfterDownloadIntent.putExtra(
                                    "com.dorvavia.Disco.Radio.extra.TRACK_INDEX", itemId);
                                playAfterDownloadIntent.putExtra(
                                    "com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
                                if (tempPlaylist != null)
                                {
                                    playAfterDownloadIntent.putExtra(
                                        "com.dorvavia.Disco.Radio.extra.PLAYLIST_ID", tempPlaylist.id);
                                }
                                playAfterDownloadIntent.putExtra(
                                    "com.dorvavia.Disco.Radio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio85886_PlaylistManager.getPrefix());
                                if ((trackTitle != null) && !trackTitle.isEmpty())
                                {   // Set the track title
                                    playAfterDownloadIntent.putExtra(
                                        "com.dorvavia.Disco.Radio.extra.TITLE", trackTitle);
                                }
                                
                                Intent playlistLoadIntent = Radio85886_PlaylistManager.
                                    createLoadIntent(this, "Radio85886_playlist.json");
                                // The nested PendingIntent also takes a fresh request code, so
                                // every download keeps its own playlist-load intent.
                                playAfterDownloadIntent.putExtra(
                                    "com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                                
                                PendingIntent autoStartIntent = PendingIntent.getService(
                                    this,
                                    requestCode,
                                    playAfterDownloadIntent, 0);
                                if (autoStartIntent != null)
                                {
                                    if (audioCacheService != null)
                                    {   // Download with the cache service
                                        audioCacheService.download(
                                            audioItem.uri, false, true, autoStartIntent);
                                    }
                                    else
                                    {
                                        Intent intent = new Intent(
                                            "com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", 
                                            null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", true);
                                        intent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT", autoStartIntent);
                                        startService(intent);
                                    }
                                    // Breaks out to the analytics calls below instead of returning
                                    // directly.
                                    break;
                                }
                                Toast.makeText(this, 
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        // Selections for items that are missing, not downloadable or live streams
                        // are still reported as handled.
                        return true;
                    }
                    
                    case 12:
                    {   // Download
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if ((audioItem != null) && audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream())
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.enqueueDownload(audioItem.uri);
                                    return true;
                                }
                                Intent intent = new Intent(
                                    "com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", 
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                        return true;
                    }
                    
                    case 13:
                    {   // Cancel the download
                        if ((playlist != null) && (audioCacheService != null))
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null)
                            {
                                audioCacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                        return true;
                    }
                    
                    case 14:
                    case 15:
                        // Play
                        playTrackAt(itemId);
                        break;
                        
                    case 16:
                        // Pause the current track
                        if ((audioService != null) && (playlist != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlayOnLoad(false);
                            startService(new Intent(audioService.getPauseAction(), 
                                null, this, audioService.getClass()));
                            return true;
                        }
                        return true;
                        
                    case 17:
                        // Stop the current track
                        if ((audioService != null) && (playlist != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlayOnLoad(false);
                            startService(new Intent(audioService.getStopAction(), 
                                null, this, audioService.getClass()));
                            return true;
                        }
                        return true;
                        
                    case 18:
                    {   // Reset the playback position of the track
                        if ((audioService != null) && (playlist != null))
                        {
                            boolean changed = false;
                            // If this track is the one loaded in the service, the player is reset
                            // as well; otherwise only the stored position in the cache is cleared.
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId))
                            {
                                audioService.playerType = 3;
                                audioService.setAutoPlayOnLoad(false);
                                audioService.replay();
                                if (audioCacheService != null)
                                {
                                    // Position 0 makes the next play of this URI start from the
                                    // beginning.
                                    audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                                }
                                changed = true;
                            }
                            else if (audioCacheService != null)
                            {
                                audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                                changed = true;
                            }
                            if (changed)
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
                    
                    case 19:
                    {   // Delete the downloaded file
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.deleteItem(audioItem.uri);
                                    return true;
                                }
                                Intent intent = new Intent(
                                    "com.dorvavia.Disco.Radio.AudioCache.action.DELETE", 
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                                return true;
                            }
                        }
                        return true;
                    }
                    
                    default:
                        return super.onContextItemSelected(item);
                }
                
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
        }
        
        return true;
    }

    /*********************************************************************
     * 
     * This refreshes the UI based on the state of the audio service.
     * 
     ********************************************************************/
    private void refreshPlaybackUi()
    {
        // The playback controls change only while the service plays this activity's playlist.
        if ((audioService != null) && isServicePlayingPlaylist())
        {
            if (audioService.hasTrack())
            {   // Set the track title and current position
                // from the service
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                
                int duration = audioService.getCurrentPosition();
                // -1 from the service means no position, shown as "0:00".
                setCurrentTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
                
                // Get called back in 1 second
                if (audioService.isPlaying() && (currentTimeView != null))
                {
                    // Starts the once-per-second position updates, which keep rescheduling
                    // themselves while the service is playing.
                    currentTimeView.postDelayed(positionUpdater, 1000L);
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }
            
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }
    
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }
    
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause is shown only while the service is playing this activity's playlist; in every
        // other case play is shown, and the two buttons are never both visible.
        boolean wasPlaying = isPlaying && isServicePlayingPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (wasPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (wasPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /*********************************************************************
     * 
     * This returns whether the app may write system settings, which is
     * needed to set the ringtone.  For API levels before 23, this 
     * always returns true.
     * 
     ********************************************************************/
    private boolean canWriteSystemSettings()
    {
        // Before API 23 (M) there is no separate write-settings grant, so writing is taken as
        // allowed.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        
        return result;
    }

    /*********************************************************************
     * 
     * This asks the user to grant the write settings permission in the
     * settings screen.
     * 
     ********************************************************************/
    @SuppressLint("NewApi")
    private void requestWriteSettingsPermission(final int type, 
        final int index)
    {
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = index;
        
        final DialogInterface.OnClickListener yesClickListener =
            new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int choiceButton)
            {
                switch (choiceButton)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {   // Show the permission management screen
                        Intent intent = 
                            new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the write-settings page for this app rather than
                        // the general list.
                        intent.setData(Uri.parse(
                            "package:com.dorvavia.Disco.Radio"));
                        // The result comes back to onActivityResult with
                        // REQUEST_CODE_WRITE_SETTINGS (50), which is kept apart from the menu
                        // group values 1 to 3.
                        startActivityForResult(
                            intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        
        final DialogInterface.OnCancelListener cancelListener = 
            new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {   // User cancelled the permission request
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            yesClickListener, cancelListener);
    }

    private void setRingtoneFromTrack(int index, int ringtoneType)
    {   
        // A sound is set only with external storage mounted; otherwise a toast names the sound
        // type.
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                // Get the item at the specified list location
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }
                if (item != null)
                {   // There is a valid item in the playlist

                    // Live streams are refused, and a ringtone needs telephony; notification and
                    // alarm sounds do not.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(
                            R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    
                    // A ringtone can't be set without telephony.
                    if (!hasTelephony() && 
                        (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, 
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    
                    Intent intent = new Intent(this, 
                        SetRingtoneService.class);
                    intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_ITEM", item);
                    // The playlist folder travels with the item so the service can find the item's
                    // file.
                    intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_FOLDER", 
                        playlist.folder);
                    intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else
                {   // There was a problem getting the selected item
                    Toast.makeText(this, 
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else
            {   // There is no playlist
                Toast.makeText(this, 
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else
        {
           Toast.makeText(this, 
                getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /********************************************************************/
    /*  Returns whether the device has telephony, or whether that       */
    /*  can't be determined.                                            */
    /********************************************************************/
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is counted as telephony present, so the ringtone option is
        // shown.
        return (telephonyManager == null) ||
            (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    protected void onDestroy()
    {
        // The track info lookup is cancelled so its result does not reach a destroyed activity.
        if (trackInfoLoader != null)
        {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        
        // The service reference is dropped so it is not used after destruction; unbinding already
        // took place in onStop.
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            // The current index is set before the adapter is asked for the item, so both refer to
            // the same track; an out-of-range index yields no item and nothing is started.
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlayOnLoad(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", index);
            startService(intent);
            // refreshPlaybackUi only writes the title while trackTitleView is null, so clearing it
            // here makes the following refresh show the new track's title.
            trackTitleView = null;
            // The play intent was already sent; if the service is not bound yet, the same intent
            // is used to bind it so the UI hears back once onServiceConnected runs.
            if (!serviceConnected)
            {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }
}
