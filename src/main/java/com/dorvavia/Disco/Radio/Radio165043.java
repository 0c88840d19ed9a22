/*
 * Shows one radio station's playlist as a list with play, pause and stop controls, and drives a
 * bound audio playback service and a bound audio cache service for it. The playlist is either
 * built directly from resource arrays in onCreate, or loaded or expanded by a playlist manager
 * service that answers through local broadcasts handled by PlaylistManagerReceiver. onStart binds
 * both services and registers the broadcast receivers, and onStop undoes each step, so the two
 * methods must stay paired. AudioServiceReceiver updates the title, time text, buttons and
 * blinking only while the service is playing this activity's playlist. A context menu per list row
 * starts a track-info lookup (progress dialog 3, then info dialog 2), sets ringtones after
 * permission steps, shares text and drives cache downloads, while CacheSyncTask reconciles cache
 * records with files on disk and with playback state in the background.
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
 * The fields below are the activity's shared state: service references with their bind flags,
 * pending permission requests, track-info dialog contents and lazily found views. Callbacks from
 * services, receivers, dialogs and tasks all read and write these same fields.
 */
public class Radio165043 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * A value of -1 means no station chosen yet; onCreate replaces it with
     * StationNames.getDefaultIndex, and the share actions use it to name the station when there is
     * no track text.
     */
    int stationId = -1;

    private static boolean defaultFlag = true;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about this activity with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

    private int swatchColor;
    /**
     * Holds the requested sound type while permission steps run: 1 ringtone, 2 notification, 3
     * alarm, or -1 when nothing is pending. The same value is passed as the permission request
     * code and is read back in onRequestPermissionsResult and onActivityResult.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist index of the row whose sound is being set, kept across the permission dialogs; -1
     * when nothing is pending.
     */
    private int pendingTrackPosition = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Toast toast = null;
    /**
     * Colour used to tint the controls; applyThemeColor overwrites it and keeps this initial value
     * only if no toolbar theme resolves and -1 was passed.
     */
    private int themeColor = 0xDFFFFFFF;
    private int themeAccentColor = 0xDFFFFFFF;
    /**
     * audioBound becomes true only in onServiceConnected. bindRequested stops onStart from binding
     * a second time while a bind is still on its way; onStop clears both after unbinding.
     */
    private boolean audioBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the context-menu entries and their handlers. Within this class only
     * shareAllowed starts true and none of them is reassigned, so only the info and share entries
     * are added.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Flipped on each blink tick; decides whether the time view is shown or hidden next.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created on the thread that builds the activity, so posted runnables run there; used to open
     * and dismiss dialogs from task callbacks.
     */
    private final Handler handler = new Handler( );
    /**
     * The display rotation read in onCreate; stays -1 if no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever comes
     * first, the service connection or setupPlaylistView, consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the playlist comes through the playlist manager. It makes onStop save the playlist
     * and onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * When true and no autoPlayTrack is set, the first track (index 0) is played once the service
     * and playlist are both available.
     */
    private boolean needsAutoPlay;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioService audioService;

    /**
     * Bound in onStart and in playTrack. On connect it takes over or shares the service's playlist
     * and then runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; audioService may still come out null,
            // which the checks below allow for.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            audioBound = true;
            // Runs before the playlist is handed over, so it only shows something if the service
            // is already playing this activity's playlist.
            updatePlaybackUi();

            if ( audioService != null ) {
                // Reconnecting to a service paused on this playlist restarts the blinking time
                // display that onStop stopped.
                if ( isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) ) {
                    if( titleBlinker != null ) {
                        titleBlinker.start();
                    }
                }
            }

            if( playlist != null && audioService != null ) {
                Playlist audioList = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this activity's list
                // without starting playback; 3 is the same player type this activity sends
                // everywhere.
                if ( audioList == null || audioList.size() == 0 ) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlayOnLoad(false);
                } else if ( playlist.isSamePlaylist(audioList) ) {
                    playlist = audioList;
                    audioService.playerType = 3;
                    audioService.setAutoPlayOnLoad(false);

                    final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.setPlaylist(audioList);
                    }
                }

                // An explicit track from the intent wins over the generic auto-play of track 0.
                // Both flags are cleared so the play request is sent only once.
                if ( autoPlayTrack >= 0 ) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsAutoPlay = false;
                } else if ( needsAutoPlay ) {
                    playTrack(0);
                    needsAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last value and bindRequested
            // stays set.
            audioBound = false;
        }
    };

    private boolean cacheBound = false;
    private AudioCacheService audioCacheService;

    // AudioCacheService service connection
    private ServiceConnection cacheServiceConnection= new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            // Both file names are fixed; the second one belongs to this station's list.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.prefetch("Radio165043_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio165043.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The cache session reference is dropped along with the bound flag.
            cacheBound = false;
            cacheConnection = null;
        }
    };

    /**
     * Passes the playlist to the manager through its static current-playlist slot and then starts
     * the SAVE action, so the slot must be filled before startService. Results come back as
     * PLAYLIST_SAVED or ERROR broadcasts.
     */
    private void savePlaylist( ) {
        final Intent serviceIntent = new Intent(
                "com.dorvavia.Disco.Radio.Radio165043.PlaylistManager.action.SAVE", null, this,
                Radio165043_PlaylistManager.class);

        serviceIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio165043_playlist.json");
        Radio165043_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * The shuffle mode is taken from the first of these that has one: the saved "PLAYLIST_MODE"
     * preference, the local playlist, the audio service, and finally SEQUENTIAL. For example, a
     * saved "SHUFFLE" wins even when the playlist says SEQUENTIAL. valueOf throws if the stored
     * text is not a ShuffleMode name; setPlaylistOrder only ever stores mode.name().
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if( mode != null ) {
            return mode;
        }
        if( playlist != null ) {
            return playlist.shuffleMode;
        }
        if( audioService != null ) {
            return audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession cacheConnection;
    /**
     * The one running sync task. onStop cancels it, and a newer task started by the cache
     * connection or setupPlaylistView replaces the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Only assigned in the Stopped branch of AudioServiceReceiver and nulled in onStop; the
     * progress ticker and the position handler pick their branch by whether it is set.
     */
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeView;
    private TextView titleView;
    /**
     * Vertical scroll of the info dialog's description, saved and restored so a rotation keeps the
     * reading position.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Contents of info dialog 2, filled by showTrackInfoDialog or the file/asset lookup callback,
     * saved in onSaveInstanceState and restored in onCreate.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info lookup is running; null when no lookup is pending. Callbacks compare
     * against it to drop results that were cancelled or superseded, and it is saved as a
     * Parcelable across recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task (stream stats, asset metadata or file metadata) so it can be
     * cancelled from the progress dialog or onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose stats query failed with "no server" or "not a stats page"; such
     * a stream opens its info dialog without querying again. Saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Last text given to setTrackTitle, kept even when the title view is not found, so it can be
     * saved and restored with the instance state.
     */
    private String statusText;

    /**
     * The refresh menu item, present only while refreshPending; null otherwise.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh animation was requested before the menu existed, so
     * onCreateOptionsMenu starts it once the item is available.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the refresh item stays in the menu; set whenever the playlist goes through
     * the manager.
     */
    private boolean refreshPending;
    /**
     * True while info dialog 2 should be on screen; the dialog's OK and cancel handlers clear it
     * so a restore does not reopen it.
     */
    boolean showingTrackInfo;

    /**
     * The write-settings grant only exists from API 23 (M); earlier versions are treated as
     * already allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * If the menu has not been built yet, the request is remembered in progressWhenReady and
     * replayed from onCreateOptionsMenu.
     */
    private void startRefreshAnimation( )
    {
        if ( refreshItem != null ) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * The pending flag is cleared even when there is no menu item, so a later menu build does not
     * start a stale animation.
     */
    private void stopRefreshAnimation( )
    {
        if ( refreshItem != null ) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * True only when a service is known, this activity has a playlist, and the service's playlist
     * is the same one.
     */
    private boolean isPlayingThisPlaylist( ) {
        return ( ( audioService != null ) && ( playlist != null ) &&
                ( playlist.isSamePlaylist(
                        audioService.getPlaylist( ) ) ) );
    }

    /**
     * Refreshes the controls only when the service is playing this activity's playlist. The title
     * is written only when titleView is null, which is the case after onStop or playTrack reset
     * it. A position of -1 shows "0:00".
     */
    private void updatePlaybackUi( ) {
        if ( ( audioService != null ) && isPlayingThisPlaylist( ) ) {
            if ( audioService.hasTrack() ) {
                if( titleView == null ) {
                    setTrackTitle( audioService.getNowPlayingText( ) );
                }
                final int position = audioService.getCurrentPosition();
                String text = "0:00";
                if ( position != -1 ) {
                    text = TimeFormatter.format(position);
                }
                setTimeText( text );
                // The progress ticker is started only while playing, after dropping a pending tick
                // so only one runs. It reschedules itself every 1000 ms until playback or the
                // screen stops.
                if ( audioService.isPlaying() && (timeView != null) ) {
                    timeView.removeCallbacks( progressUpdater );
                    timeView.postDelayed( progressUpdater , 1000 );
                }
            } else {
                setTimeText( "0:00" );
            }
            updatePlayPauseButtons( audioService.isPlaying() );
        }
    }

    /**
     * Ticks once a second while playing. With a seek bar it updates both the bar and the time text
     * and reschedules on the bar; without one it updates only the text and reschedules on the time
     * view. It stops rescheduling as soon as the service is not playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if( audioService != null ) {
                if( seekBar != null ) {
                    int position = audioService.getCurrentPosition();
                    if ( position != -1 ) {
                        seekBar.setProgress( position );
                        setTimeText( TimeFormatter.format( position ) );
                    } else {
                        // A position of -1 is passed to the seek bar as is, while the text falls
                        // back to "0:00".
                        seekBar.setProgress( position );
                        setTimeText( "0:00" );
                    }
                    if ( audioService.isPlaying() ) {
                        seekBar.postDelayed( this , 1000 );
                    }
                } else {
                    int position = audioService.getCurrentPosition();
                    if ( position != -1 ) {
                        final String positionText = TimeFormatter.format(position);
                        setTimeText( positionText );
                    } else {
                        setTimeText( "0:00" );
                    }
                    if ( audioService.isPlaying() ) {
                        timeView.postDelayed( this , 1000L );
                    }
                }
            }
        }
    };

    /**
     * Shows pause only when playback is on and the playing list is this activity's list; in every
     * other case play is shown. Button views are looked up lazily because they come from the
     * inflated controls stub.
     */
    private void updatePlayPauseButtons( boolean playing )
    {
        final boolean playingList = playing && isPlayingThisPlaylist( );

        if( playButton == null ) {
            playButton = (ImageButton)findViewById( R.id.play );
        }
        if( playButton != null ) {
            if ( playingList ) {
                playButton.setVisibility( View.GONE );
            } else {
                playButton.setVisibility( View.VISIBLE );
            }
        }

        if( pauseButton == null ) {
            pauseButton = (ImageButton)findViewById( R.id.pause );
        }
        if( pauseButton != null ) {
            if ( playingList ) {
                pauseButton.setVisibility( View.VISIBLE );
            } else {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    /**
     * Each tick of the timer toggles the visibility of the time view, not the title, producing the
     * blink used while paused; AudioServiceReceiver and onStop stop it and make the view visible
     * again.
     */
    private BlinkTimer titleBlinker = new BlinkTimer( new Runnable() {
        @Override
        public void run() {
            if( timeView != null ) {
                timeView.setVisibility( titleBlinkOn ? View.VISIBLE : View.INVISIBLE );
                titleBlinkOn = !titleBlinkOn;
            }
        }
    } );

    /**
     * The view is looked up on first use and cached; if the controls layout has no such view the
     * text is silently dropped.
     */
    private void setTimeText( String text )
    {
        if( timeView == null ) {
            timeView = (TextView)findViewById( R.id.time_current );
        }
        if( timeView != null ) {
            timeView.setText( text );
        }
    }

    /**
     * statusText is updated before the view lookup so the text survives even when no title view
     * exists.
     */
    private void setTrackTitle( String title )
    {
        statusText = title;
        if( titleView == null ) {
            titleView = (TextView)findViewById( R.id.track_title );
        }
        if( titleView != null ) {
            titleView.setText( title );
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor( )
    {
        return false;
    }

    @Override
    protected boolean isParentReachable( )
    {
        // Reachability is decided by the shared static checker for this activity with the
        // "material" key.
        return parentReachability.isReachable(this , "material");
    }

    @Override
    protected String getActivityTitleForAnalytics( ) {
        return getString(com.dorvavia.Disco.Radio.R.string.Radio165043_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity( ) {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics( )
    {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray( )
    {
        // Parent class names come from the string array resource shared by these activities.
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    /**
     * Always returns "radio_event"; callers use it alongside getActivityTitleForAnalytics after
     * play and menu actions.
     */
    private static String buildEventName( ) {
        return "Radio".toLowerCase( ) + "_event";
    }

    /**
     * Builds share text for a track. With a title, non-empty album, artist and year are added in
     * that order in parentheses, and a shareable uri is appended after a space; for example title
     * "Song", artist "Band", year "1999" and no album gives "Song (Band, 1999)". With no title the
     * uri alone is used, and the result is always passed through the listening_to string.
     */
    private String buildNowPlayingText( AudioItem track )
    {
        String nowPlaying = "";
        if( track != null ) {
            String nowPlayingName = track.title;
            if ( ((nowPlayingName != null) && (nowPlayingName.length( ) > 0)) ) {
                String rawTitle = track.title;
                String rawAlbum = track.album;
                String rawArtist = track.artist;
                // The year field feeds the third slot that the variables here call shoutcast.
                String rawShoutcast = track.year;
                boolean hasAlbum = (rawAlbum != null) ? rawAlbum.length() > 0 : false;
                boolean hasArtist = (rawArtist != null) ? rawArtist.length() > 0 : false;
                boolean hasShoutcast = (rawShoutcast != null) ? rawShoutcast.length() > 0 : false;
                nowPlayingName = rawTitle;
                if ( hasAlbum || hasArtist || hasShoutcast ) {
                    nowPlayingName += " (";
                    if ( hasAlbum ) {
                        nowPlayingName += rawAlbum;
                        if ( hasArtist ) {
                            nowPlayingName += ", " + rawArtist;
                        }
                        if ( hasShoutcast ) {
                            nowPlayingName += ", " + rawShoutcast;
                        }
                    } else if ( hasArtist ) {
                        nowPlayingName += rawArtist;
                        if ( hasShoutcast ) {
                            nowPlayingName += ", " + rawShoutcast;
                        }
                    } else if ( hasShoutcast ) {
                        nowPlayingName += rawShoutcast;
                    }
                    nowPlayingName += ")";
                }

                if ( track.hasShareableUri( ) ) {
                    String nowPlayingUrl = track.uri;
                    nowPlaying = nowPlayingName + (nowPlayingName.length() > 0 ? " " : "") +
                            nowPlayingUrl;
                } else {
                    nowPlaying = nowPlayingName;
                }
            } else {
                nowPlayingName = track.uri;
                if ( ( nowPlayingName != null ) && ( nowPlayingName.length() > 0 ) ) {
                    nowPlaying = track.uri;
                }
            }
        }

        return getString( R.string.listening_to , nowPlaying );
    }

    /**
     * True for any non-null uri other than the last one recorded as failing; for example, after a
     * stream fails with "no server", the same uri returns false and is not queried again.
     */
    private boolean hasNewTrackInfoHtml( String trackUrl )
    {
        return ( (trackUrl != null) &&
                !trackUrl.equals( lastBadHtml ) );
    }

    /**
     * Called from the stream-stats task, possibly off the main thread, so the dialog work is
     * posted to the handler. It clears the pending lookup first, so a later result for the same
     * request is ignored.
     */
    private void showTrackInfoDialog(
            final AudioItem track , final StreamInfo streamInfo )
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if ( handler != null ) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Progress dialog 3 is removed rather than dismissed so the next lookup
                    // recreates it through onCreateDialog.
                    removeDialog(3);
                    trackInfoTitle = track.title;
                    String shoutcastInfo = "";
                    // StreamInfo.empty() is compared by reference as the "no stream data" marker.
                    if ( ( streamInfo != null ) && ( streamInfo != StreamInfo.empty() ) ) {
                        String newline = System.getProperty("line.separator");
                        // A song title from the stream is placed after two line separators below
                        // the track title.
                        if( streamInfo.getSongTitle().length() > 0 ) {
                            trackInfoTitle = track.title + newline + newline +
                                    streamInfo.getSongTitle();
                        }
                        // Any non-zero status counts as online; each following line adds one
                        // listener or bitrate figure through its format string.
                        shoutcastInfo = getString( streamInfo.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline );
                        shoutcastInfo += newline + getString( R.string.metadata_current_listeners ,
                                streamInfo.currentListeners , streamInfo.uniqueListeners );
                        shoutcastInfo += newline + getString( R.string.metadata_peak_listeners ,
                                streamInfo.peakListeners );
                        shoutcastInfo += newline + getString( R.string.metadata_max_listeners ,
                                streamInfo.maxListeners );
                        shoutcastInfo += newline + getString( R.string.metadata_bitrate ,
                                streamInfo.bitrate );
                    }
                    // Streams carry no tags, so artist, album and year are blanked and their
                    // sections in dialog 2 are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( 2 );
                    hasNewTrackInfoHtml( track.uri );
                }
            } );
        }
    }

    /**
     * Only a device whose TelephonyManager reports PHONE_TYPE_NONE is treated as having no phone;
     * a missing TelephonyManager counts as having one.
     */
    private boolean hasPhoneFeature( )
    {
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(
                Context.TELEPHONY_SERVICE );
        return (telephonyManager == null) ||
                (telephonyManager.getPhoneType( ) != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in turn that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and, for ringtones only, the device has a phone. Each failed
     * check shows a long toast and stops; otherwise SetRingtoneService receives the track, the
     * playlist folder and the RingtoneManager type.
     */
    private void setRingtone( int position , int type ) {
        final String szStorageState = Environment.getExternalStorageState( );
        if ( Environment.MEDIA_MOUNTED.equals( szStorageState ) ) {
            if ( playlist != null ) {
                AudioItem track = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(
                                this, getString(R.string.unable_to_set_live_stream,
                                                getRingtoneTypeName( type )
                                ), Toast.LENGTH_LONG
                        ).show();
                        return;
                    }
                    else {
                        if (!hasPhoneFeature()) {
                            if (type == RingtoneManager.TYPE_RINGTONE) {
                                Toast.makeText(
                                        this, R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG
                                ).show();
                                return;
                            }
                        }

                        final Intent serviceIntent = new Intent(
                                this, SetRingtoneService.class );
                        serviceIntent.putExtra( "com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_ITEM" , track );
                        serviceIntent.putExtra( "com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_FOLDER" ,
                                                playlist.folder );
                        serviceIntent.putExtra( "com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_TYPE" ,
                                                type );
                        startService( serviceIntent );
                    }
                } else {
                    Toast.makeText(
                        this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                    ).show();
                    return;
                }
            }
            else {
                Toast.makeText(
                    this, R.string.error_no_playlist, Toast.LENGTH_LONG
                ).show();
                return;
            }
        }
        else {
            Toast.makeText(
                this, getString( R.string.unable_to_set_no_external_storage,
                                 getRingtoneTypeName(type)
                               ), Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers must pass one of the three constants.
     */
    private String getRingtoneTypeName( int type )
    {
        final int resId;
        switch( type ) {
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
                throw new IllegalArgumentException( "Invalid type: " + type );
        }
        return getString( resId );
    }

    /**
     * A value of -1 means take the text colour of the toolbar theme; any other value is used
     * directly. The accent is derived from the toolbar theme with themeColor as its base, and
     * play, pause, stop, title and time are tinted with themeColor.
     */
    private void applyThemeColor( int possibleColor )
    {
        if ( possibleColor == -1 ) {
            int toolbarTheme = ThemeUtils.resolveThemeAttribute(this , R
                    .attr.toolbar_theme);
            if( toolbarTheme != 0 ) {
                themeColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, toolbarTheme) );
            }
        } else {
            themeColor = possibleColor;
        }

        // Starts equal to themeColor and keeps that value when no toolbar theme attribute
        // resolves.
        themeAccentColor = themeColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttribute(this , R.attr.toolbar_theme);
        if( toolbarTheme != 0 ) {
            themeAccentColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
        }

        final ImageView playIcon = (ImageView)findViewById( R.id.play );
        if( playIcon != null ) {
            playIcon.setColorFilter( themeColor , PorterDuff.Mode.SRC_IN );
        }

        final ImageView pauseIcon = (ImageView)findViewById( R.id.pause );
        if( pauseIcon != null ) {
            pauseIcon.setColorFilter( themeColor , PorterDuff.Mode.SRC_IN );
        }

        TextView field = (TextView)findViewById( R.id.track_title );
        if( field != null ) {
            field.setTextColor( themeColor );
        }

        field = (TextView)findViewById( R.id.time_current );
        if( field != null ) {
            field.setTextColor( themeColor );
        }

        final ImageView stopIcon = (ImageView)findViewById( R.id.stop );
        if( stopIcon != null ) {
            stopIcon.setColorFilter( themeColor , PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * Requests WRITE_EXTERNAL_STORAGE before setting a sound, storing type and position first so
     * the permission result can finish the job. If the permission is already granted, types 1, 2
     * and 3 map to ringtone, notification and alarm, and the pending values are cleared at once.
     */
    private void setRingtoneWithPermission(int type , int position )
    {
        pendingPermissionRequest = type;
        pendingTrackPosition = position;
        final int permissionReadStatus = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                                                     Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if ( permissionReadStatus != PackageManager.PERMISSION_GRANTED ) {
            // When the system says a rationale is due, the request is made only after the user
            // accepts the explanation dialog; otherwise it is requested directly with the type as
            // request code.
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this ,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
                showPermissionRationale(
                        getString( R.string.file_save_permission_request ),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // One listener serves both buttons, so the button id decides; only
                                // the positive button continues to the system prompt.
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio165043.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingTrackPosition = -1;
                                        break;

                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackPosition = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch( type ) {
                case 1:
                    setRingtone( position , RingtoneManager.TYPE_RINGTONE );
                    break;
                case 2:
                    setRingtone( position , RingtoneManager.TYPE_NOTIFICATION );
                    break;
                case 3:
                    setRingtone( position , RingtoneManager.TYPE_ALARM );
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Sends the user to the system write-settings screen for this app's package uri. The result
     * returns to onActivityResult with code 50, which retries setRingtoneWithPermission with the
     * stored type and position.
     */
    private void requestWriteSettingsPermission(int type , int pos )
    {
        pendingPermissionRequest = type;
        pendingTrackPosition = pos;

        showPermissionRationale(
            getString( R.string.write_settings_permission_request ),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog , int which) {
                    switch( which ) {
                        case Dialog.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                            intent.setData(Uri.parse("package:com.dorvavia.Disco.Radio"));
                            Radio165043.this.startActivityForResult(
                                    intent, 50
                            );
                            break;

                        case Dialog.BUTTON_NEGATIVE:
                            pendingPermissionRequest = -1;
                            pendingTrackPosition = -1;
                            break;

                        default:
                            pendingPermissionRequest = -1;
                            pendingTrackPosition = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel( DialogInterface dialog )
                {
                    pendingPermissionRequest = -1;
                    pendingTrackPosition = -1;
                }
            }
        );
    }

    /**
     * Applies the shuffle mode to both the local playlist and the one held by the service, then
     * stores its name under "PLAYLIST_MODE" so getShuffleMode prefers it from then on. commit
     * writes synchronously.
     */
    private void setPlaylistOrder( Playlist.ShuffleMode mode , String toast )
    {
        if( playlist != null ) {
            playlist.shuffleMode = mode;
        }
        Playlist list = (audioService != null) ? audioService.getPlaylist() : null;
        if( list != null ) {
            list.shuffleMode = mode;
        }
        final SharedPreferences preferences = getAudioPreferences();
        if ( preferences != null ) {
            SharedPreferences.Editor editor = preferences.edit();
            if ( editor != null ) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit( );
            }
        }

        if ( ( toast != null ) && ( toast.length( ) > 0 ) ) {
            showToast( toast );
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist and stores it under
     * "REPEAT_MODE"; that stored value is read back by the repeat button only when there is no
     * playlist.
     */
    private void setRepeatMode( Playlist.RepeatMode mode , String toast )
    {
        if ( audioService != null ) {
            audioService.setRepeatMode(mode);
        }
        if ( playlist != null ) {
            playlist.repeatMode = mode;
        }

        final SharedPreferences preferences = getAudioPreferences( );
        if ( preferences != null ) {

            SharedPreferences.Editor editor = preferences.edit( );
            if ( editor != null ) {

                editor.putString( "REPEAT_MODE", mode.name( ) );
                editor.commit( );
            }
        }

        if ( (toast != null) && (toast.length( ) > 0) ) {
            showToast( toast );
        }
    }

    /**
     * One Toast instance is reused, so quick repeated taps replace the text instead of queuing
     * several toasts.
     */
    private void showToast(String toast) {
        if ( ( toast != null ) && ( toast.length() > 0 ) ) {
            if ( this.toast == null ) {
                this.toast = Toast.makeText( this , "" , Toast.LENGTH_SHORT );
            }
            if ( this.toast != null ) {
                this.toast.setText( toast );
                this.toast.show( );
            }
        }
    }

    /**
     * The same click listener handles OK and Cancel, and cancelListener covers back-press or
     * touch-outside, so every way out of the dialog is reported.
     */
    private void showPermissionRationale(
            String message , DialogInterface.OnClickListener listener ,
            DialogInterface.OnCancelListener cancelListener )
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Asks the manager to load the saved playlist file; the manager answers with PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED. onCreate passes 86400000 ms (24 hours) on a fresh start and 0 when
     * restoring an open or pending info dialog.
     */
    private void loadPlaylist( long maxAgeMilliSecs )
    {
        final Intent serviceIntent = new Intent(
                "com.dorvavia.Disco.Radio.Radio165043.PlaylistManager.action.LOAD", null, this ,
                Radio165043_PlaylistManager.class );

        serviceIntent.putExtra( "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME" , "Radio165043_playlist.json" );
        serviceIntent.putExtra( "com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS" , maxAgeMilliSecs );
        startService( serviceIntent );
    }

    // Hands a freshly loaded playlist to the audio service, keeping its current track in sync
    private void updateServicePlaylist( Playlist newPlaylist )
    {
        // Nothing happens unless both a service and a new list exist. If the service is playing a
        // different playlist altogether, it is left untouched; otherwise the new list takes over
        // the service's current track and playback state before replacing the service's list.
        if ( audioService != null && newPlaylist != null ) {
            final Playlist audioList = audioService.getPlaylist();
            if ( audioList != null ) {
                Playlist.ensureInitialized();
                if ( !audioList.isEqualTo(playlist) ) {
                    if ( !audioList.isSamePlaylist(newPlaylist) ) {
                        return;
                    }
                    // The service list's index is trusted only when its item matches the service's
                    // current item; otherwise the current item is searched in the new list, first
                    // as an item and then by uri. For example, if the service's item is found at
                    // index 2 of the new list, the new list's current index becomes 2.
                    int trackIndex = audioList.getCurrentIndex();
                    if( (trackIndex == -1) ||
                            !AudioItem.areSame(audioList.getItem(trackIndex) ,
                                               audioService.getCurrentItem())
                      ) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if ( serviceTrack != null ) {
                            trackIndex = newPlaylist.indexOf(serviceTrack);
                            if ( trackIndex == -1 ) {
                                trackIndex = newPlaylist.indexOfUri(serviceTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index that is -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if ( newPlaylist.isValidIndex(trackIndex) ) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copied even when the service list already equals the local one, so the list rows
                // show the live state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The share item is forced into the toolbar or removed. The refresh item is kept only while
     * refreshPending, and a refresh animation requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.radio_list_options_menu, menu );

        if( showShareAction ) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem( R.id.share );
        }

        if( this.refreshPending ) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem( R.id.refresh );
        }

        final boolean rc = super.onCreateOptionsMenu(
                inflater , menu , false );

        return rc;
    }

    @Override
    protected void setContentView( )
    {
        // The layout must provide the music_controls stub, the recycler and contentAdLayout that
        // onCreate looks up.
        setContentView( R.layout.audio_main );
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio165043_activity_title);

        // The controls stub is inflated with the radio controls layout; -1 is View.NO_ID, so the
        // inflated root keeps the id from its own layout.
        final ViewStub viewStub = (ViewStub)findViewById( R.id.music_controls );
        if( viewStub != null )
        {
                viewStub.setLayoutResource( R.layout.radio_controls );
                viewStub.setInflatedId( -1 );
                final View view = viewStub.inflate( );
                if( view == null )
                {
                    viewStub.setVisibility( View.GONE );
                }
        }

        // Listeners are attached once here; the same fields are reused by updatePlayPauseButtons.
        if( playButton == null ) {
            playButton= (ImageButton)findViewById(R.id.play);
        }
        if( playButton != null ) {
            playButton.setOnClickListener(this);
        }

        if( pauseButton == null ) {
            pauseButton= (ImageButton)findViewById(R.id.pause);
        }
        if( pauseButton != null ) {
            pauseButton.setOnClickListener(this);
        }

        if( stopButton == null ) {
            stopButton= (ImageButton)findViewById(R.id.stop);
        }
        if( stopButton != null ) {
            stopButton.setOnClickListener(this);
        }

        // The recycler must exist in the layout, since it is used without a null check. Fixed size
        // lets RecyclerView skip a full relayout when adapter contents change.
        recyclerView = (RecyclerView)findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );
        this.layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( this.layoutManager );

        boolean haveInstanceState = false;
        if ( stationId == -1 )
        {
            stationId = StationNames.getDefaultIndex( this );

        }
        // haveInstanceState becomes true only when an info dialog was open or a lookup was
        // pending, which makes the playlist load below ask for maximum age 0.
        if ( savedInstanceState != null ) {
            showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );

            haveInstanceState = showingTrackInfo;

            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable( "GettingTrackInfo" );
            if ( pendingTrackInfoItem != null ) {
                haveInstanceState = true;
            }

            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY" , 0 );
            statusText = savedInstanceState.getString( "StatusText" );
            if( statusText != null ) {
                setTrackTitle( statusText );
            }
            progressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            refreshPending = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so a rotation does not start the
        // track again.
        if ( intent != null && savedInstanceState == null ) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack" , -1);
            intent.getBooleanExtra("fromNotification" , false );
        }

        needsAutoPlay = false;

        // When the manager is not already loading or expanding, this activity decides where the
        // playlist comes from; otherwise it waits for the manager's broadcast and only restores
        // the refresh state.
        if ( !Radio165043_PlaylistManager.isLoadingOrExpanding( this ) ) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio165043_track_types, R.array.Radio165043_track_files);

            // Expandable playlists come from the playlist manager, the others are built here
            if ( playlistExpandable ) {
                refreshPending = true;
                // For example, a fresh launch asks for a playlist at most 24 hours old, while a
                // recreation with the info dialog open passes 0.
                loadPlaylist( (!showingTrackInfo && !haveInstanceState) ? 86400000L : 0L );
            } else {
                // Non-expandable lists are built right here from the four resource arrays, with
                // the same name and id that expandPlaylist uses, and are shown at once without any
                // broadcast.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio165043/radio_playlist_404187_432666_165043";
                final Playlist.PlaylistExpander expanded = expander.fromResources(this, R.array.Radio165043_track_files, R.array.Radio165043_track_titles, R.array.Radio165043_track_descriptions, R.array.Radio165043_track_types);
                expanded.source = Playlist.PlaylistSource.AUTOMATIC;
                expanded.shuffleMode = getShuffleMode();
                expanded.repeatMode = Playlist.RepeatMode.OFF;
                expanded.id = getClass().getName();
                playlist = expanded.build();
                setupPlaylistView( );
            }
        } else {
            if ( savedInstanceState == null ) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio165043_track_types, R.array.Radio165043_track_files);
                refreshPending = playlistExpandable;
            }

            // Shows the refresh animation while an expansion from an earlier instance is still
            // running.
            if ( Radio165043_PlaylistManager.isExpanding( this ) ) {
                startRefreshAnimation( );
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this , (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // 0xFFFFFFFF is the int -1, so this call takes the toolbar-theme branch of applyThemeColor
        // instead of using the literal as a colour.
        applyThemeColor(
                0xFFFFFFFF
        );
    }

    @Override
    protected void onDestroy( )
    {
        // Cancelling the lookup and clearing the pending item stops a late result from opening a
        // dialog on a destroyed activity.
        if ( trackInfoTask != null ) {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // Cleared so later callbacks see no service after the activity is gone.
        audioService = null;

        super.onDestroy( );
    }

    @Override
    protected void onStart( )
    {
        super.onStart( );

        // Picks up preference changes made while the activity was stopped.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Binds only once per start; bindRequested covers the time between bindService and
        // onServiceConnected.
        if ( !audioBound && !bindRequested ) {
            bindRequested = true;
            final Intent intent = new Intent("com.dorvavia.Disco.Radio.audio.action.START" , null , this , AudioService.class);
            intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE" , 3);
            // BIND_AUTO_CREATE creates the service if it is not running, and the intent carries
            // player type 3.
            bindService(intent , audioServiceConnection , BIND_AUTO_CREATE);
        }
        if ( !cacheBound ) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered with the local broadcast manager only when its field is
        // null, and onStop unregisters it and nulls the field, so registrations stay balanced.
        if ( audioServiceReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if( audioServiceReceiver != null ) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, filter
                );
            }
        }

        if ( setRingtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if( setRingtoneReceiver != null ) {
                localBroadcastManager.registerReceiver(
                        setRingtoneReceiver, filter
                );
            }
        }

        if ( playlistManagerReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.Radio165043.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio165043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio165043.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio165043.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio165043.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if( playlistManagerReceiver != null ) {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver, filter
                );
            }
        }

        // Refreshes from the service reference already held, if any, before the new connection
        // completes.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {

        super.onStop();

        // An expandable playlist is saved on every stop unless the manager is busy saving or
        // expanding, since that work writes the same file.
        if ( playlistExpandable && !Radio165043_PlaylistManager.isSavingOrExpanding( this ) ) {
            savePlaylist( );
        }

        // The task reads activity fields, so it is cancelled before the services it uses are
        // unbound.
        if ( cacheSyncTask != null ) {
            cacheSyncTask.cancel( true );
            cacheSyncTask = null;
        }

        // Unbinding resets bindRequested so the next onStart binds again.
        if( audioBound ) {
            unbindService( audioServiceConnection );
            audioBound = false;
            bindRequested =  false;
        }
        if ( cacheBound ) {
            unbindService( cacheServiceConnection );
            cacheBound = false;
        }

        if ( audioServiceReceiver != null ) {
            localBroadcastManager.unregisterReceiver(
                    audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if ( setRingtoneReceiver != null ) {
            localBroadcastManager.unregisterReceiver(
                    setRingtoneReceiver
            );
            setRingtoneReceiver = null;
        }

        if ( playlistManagerReceiver != null ) {
            localBroadcastManager.unregisterReceiver(
                    playlistManagerReceiver
            );
            playlistManagerReceiver = null;
        }

        // The blink and the progress ticker stop with the screen; audioServiceConnection starts
        // them again on the next start.
        if( titleBlinker != null ) {
            titleBlinker.stop();
        }
        if ( timeView != null ) {
            timeView.setVisibility( View.VISIBLE );
            timeView.removeCallbacks( progressUpdater );
        }

        // Nulling titleView makes the next updatePlaybackUi write the now-playing title again;
        // seekBar is found again only on the next Stopped broadcast.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation( );
    }

    /**
     * Handles the control buttons. Play hands this playlist to the service and starts at its
     * current index (0 without a playlist); prev and next go to the service only when it plays
     * this playlist and otherwise just move the local index and redraw the list.
     */
    @Override
    public void onClick( View v )
    {
        if ( v == null ) {
            return;
        }
        switch( v.getId() ) {
            case R.id.play:
                if( audioService != null ) {
                    // The service always receives this activity's playlist before the play intent,
                    // replacing whatever it played before.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent intent = new Intent(
                            audioService.getPlayAction(), null , this , audioService.getClass());
                    intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX" , (playlist != null ?
                                    playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE" , 3 );
                    startService( intent );
                    buildEventName( );
                    getActivityTitleForAnalytics( );
                }
                break;

            case R.id.stop:
                if( audioService != null ) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.pause:
                if ( audioService != null ) {
                    final Intent intent = new Intent(
                            audioService.getPauseAction(), null , this , audioService.getClass());
                    startService( intent );
                }
                break;

            case R.id.prev:
                if( isPlayingThisPlaylist() ) {
                    final Intent intent = new Intent(
                            audioService.getPreviousAction(), null , this , audioService.getClass());
                    startService( intent );
                } else if( playlist != null ) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this, R.string.error_no_playlist, Toast.LENGTH_LONG
                    ).show();
                }
                break;

            case R.id.next:
                if( isPlayingThisPlaylist() ) {
                    final Intent intent = new Intent(
                            audioService.getNextAction(), null , this , audioService.getClass());
                    startService( intent );
                } else if ( playlist != null ) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this, R.string.error_no_playlist, Toast.LENGTH_LONG
                    ).show();
                }
                break;

            case R.id.indicator_shuffle:
                // Shuffle toggles between the two modes, reading the current one with the same
                // priority as getShuffleMode.
                if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
                    setPlaylistOrder(
                            Playlist.ShuffleMode.SHUFFLE , getString( R.string.audio_shuffle_is_on )
                    );
                } else {
                    setPlaylistOrder(
                            Playlist.ShuffleMode.SEQUENTIAL ,
                            getString( R.string.audio_shuffle_is_off )
                    );
                }
                break;

            case R.id.indicator_repeat:
                // Without a playlist the stored "REPEAT_MODE" is used, defaulting to OFF. The
                // button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example a
                // playlist at ONE_TRACK moves to ALL_TRACKS.
                final Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode :
                        Playlist.RepeatMode.valueOf( getAudioPreferences( ).getString(
                                "REPEAT_MODE", Playlist.RepeatMode.OFF.name( ) ) );
                switch ( repeatMode ) {
                    case OFF:
                        setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK ,
                            getString( R.string.repeating_current_song ));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                            Playlist.RepeatMode.OFF , getString( R.string.repeat_is_off ));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS ,
                            getString( R.string.repeating_all_songs ));
                        break;
                }
                break;
        }
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while info loads.
     * Both are created once and filled in onPrepareDialog, which is also where the lookup for
     * dialog 3 starts.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch( id ) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog and
                // onSaveInstanceState look up its children later.
                trackInfoView = factory.inflate(R.layout.audio_track_info , null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog , int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                return dialog;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog( this );
                progressDialog.setMessage( getString( R.string.getting_track_info ) );
                progressDialog.setIndeterminate( true );
                // Cancelling the progress dialog cancels the lookup and clears the pending item,
                // so any result that still arrives is dropped by the pending-item checks.
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel( DialogInterface dialog ) {
                        if ( trackInfoTask != null ) {
                            trackInfoTask.cancel( true );
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog( 3 );
                        }
                    }
                } );
                return progressDialog;

            default:
                dialog = super.onCreateDialog( id );
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog( int id , Dialog dialog )
    {
        super.onPrepareDialog( id , dialog );
        switch( id ) {
            case 2:
                // Nothing is filled in unless the dialog is meant to be shown and its view exists.
                if ( !showingTrackInfo || (trackInfoView == null) ) {
                    return;
                }

                TextView field = (TextView)trackInfoView.findViewById( R.id.title_text );
                if( field != null ) {
                    // An empty or null title shows the track_has_no_title string instead.
                    field.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById( R.id.artist_heading );
                View separator = trackInfoView.findViewById( R.id.artist_line );
                field = (TextView)trackInfoView.findViewById( R.id.artist_text );
                // Each optional section (artist, album, year, stream stats, description) shows its
                // heading, separator and text only when the text is non-empty, and hides all three
                // otherwise.
                if ( (trackInfoArtist != null) && (trackInfoArtist.length() > 0) ) {
                    if( heading != null ) {
                    heading.setVisibility(View.VISIBLE);
                    }
                    if( separator != null ) {
                    separator.setVisibility(View.VISIBLE);
                    }
                    if( field != null ) {
                        field.setText( trackInfoArtist );
                    field.setVisibility(View.VISIBLE);
                    }
                } else {
                    if( heading != null ) {
                         heading.setVisibility(View.GONE);
                    }
                    if( separator != null ) {
                    separator.setVisibility(View.GONE);
                    }
                    if( field != null ) {
                    field.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById( R.id.album_heading );
                separator = trackInfoView.findViewById( R.id.album_line );
                field = (TextView)trackInfoView.findViewById( R.id.album_text );
                if ( (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0) ) {
                    if( heading != null ) {
                    heading.setVisibility(View.VISIBLE);
                    }
                    if( separator != null ) {
                    separator.setVisibility(View.VISIBLE);
                        }
                    if( field != null ) {
                        field.setText( trackInfoAlbum );
                        field.setVisibility(View.VISIBLE);
                    }
                } else {
                    if( heading != null ) {
                    heading.setVisibility(View.GONE);
                    }
                    if( separator != null ) {
                    separator.setVisibility(View.GONE);
                    }
                    if( field != null ) {
                    field.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById( R.id.year_heading );
                separator = trackInfoView.findViewById( R.id.year_line );
                field = (TextView)trackInfoView.findViewById( R.id.year_text );
                if ( (trackInfoYear != null) && (trackInfoYear.length() > 0) ) {
                    if( heading != null ) {
                    heading.setVisibility(View.VISIBLE);
                    }
                    if( separator != null ) {
                    separator.setVisibility(View.VISIBLE);
                    }
                    if( field != null ) {
                        field.setText( trackInfoYear );
                        field.setVisibility(View.VISIBLE);
                    }
                } else {
                    if( heading != null ) {
                    heading.setVisibility(View.GONE);
                    }
                    if( separator != null ) {
                    separator.setVisibility(View.GONE);
                    }
                    if( field != null ) {
                    field.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById( R.id.shoutcast_heading );
                separator = trackInfoView.findViewById( R.id.shoutcast_line );
                field = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
                if ( (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0) ) {
                    if( heading != null ) {
                    heading.setVisibility(View.VISIBLE);
                    }
                    if( separator != null ) {
                    separator.setVisibility(View.VISIBLE);
                        }
                    if( field != null ) {
                        field.setText( trackInfoShoutcast );
                        field.setVisibility(View.VISIBLE);
                    }
                } else {
                    if( heading != null ) {
                    heading.setVisibility(View.GONE);
                    }
                    if( separator != null ) {
                    separator.setVisibility(View.GONE);
                    }
                    if( field != null ) {
                    field.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById( R.id.description_heading );
                separator = trackInfoView.findViewById( R.id.description_line );
                field = (TextView)trackInfoView.findViewById( R.id.description_text );
                if ( (trackInfoDescription != null) && (trackInfoDescription.length() > 0) ) {
                    if( heading != null ) {
                    heading.setVisibility(View.VISIBLE);
                    }
                    if( separator != null ) {
                    separator.setVisibility(View.VISIBLE);
                    }
                    if( field != null ) {
                        field.setText( trackInfoDescription );
                        field.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(
                                R.id.scrollview);
                        if( scrollView != null ) {
                            // The scroll is posted so it runs after the dialog has been laid out;
                            // scrolling earlier would be clamped to an unmeasured view.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if( heading != null ) {
                    heading.setVisibility(View.GONE);
                    }
                    if( separator != null ) {
                    separator.setVisibility(View.GONE);
                    }
                    if( field != null ) {
                    field.setVisibility(View.GONE);
                }
                }
                break;

            case 3:
                // Runs each time progress dialog 3 is prepared and starts the lookup for the
                // pending track; live streams query stream stats, assets read embedded metadata,
                // and other tracks read file metadata.
                final AudioItem track = pendingTrackInfoItem;
                if ( track != null ) {
                    if ( track.type.isLiveStream() ) {
                        // A live stream whose uri equals lastBadHtml is not queried again. The
                        // dialog opens with StreamInfo.empty() and so shows no listener stats.
                        if ( hasNewTrackInfoHtml( track.uri ) ) {
                            // The same item is stored again so the result listener below sees it
                            // as still pending.
                            pendingTrackInfoItem = track;
                            final StreamInfoTask streamInfoTask = new StreamInfoTask(
                                new StreamInfoTask.ResultListener( ) {
                                    @Override
                                    public void onResult( StreamInfo streamInfo ) {
                                        // A failed request comes here with StreamInfo.empty(), so
                                        // the dialog opens without listener stats. A null
                                        // pendingTrackInfoItem means the load was cancelled or
                                        // already finished, so a late result opens no dialog.
                                        if ( pendingTrackInfoItem != null ) {
                                            showTrackInfoDialog( track , streamInfo );
                                        }
                                    }

                                    @Override
                                    public void onError( String url , int errorCode ) {
                                        // Codes -3 and -1 keep the uri in lastBadHtml, so that
                                        // stream is not queried again; other codes are ignored.
                                        if ( errorCode == StreamInfoTask.ERROR_NO_SERVER || errorCode == StreamInfoTask.ERROR_NOT_STATS_PAGE ) {
                                            lastBadHtml = url;
                                        }
                                    }
                                }
                            );
                            // Stored so the progress dialog's cancel and onDestroy can cancel the
                            // request.
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute( new String[]{ track.uri } );
                        } else {
                            // The empty info is passed by reference, so showTrackInfoDialog
                            // recognises it and leaves out the stats section.
                            showTrackInfoDialog( track , StreamInfo.empty( ) );
                        }
                        break;
                    }

                    // The listener is shared by both metadata tasks; its identity check drops a
                    // result that no longer matches the pending track.
                    pendingTrackInfoItem = track;
                    final TrackInfoCallback listener =
                        new TrackInfoCallback( ) {
                            @Override
                            public void onTrackInfo( final TrackInfo trackInfo )
                            {
                                // The dialog opens only if this same object is still the pending
                                // item, so a superseded request is ignored. Tags that could not be
                                // read (null) leave artist, album and year empty.
                                if ( pendingTrackInfoItem != track ) {
                                    return;
                                }
                                // The progress dialog is removed and the pending state cleared
                                // before dialog 2 opens, so a later recreation does not start the
                                // lookup again.
                                removeDialog( 3 );
                                trackInfoTask = null;
                                trackInfoTitle = track.title;
                                if ( trackInfo != null ) {
                                    trackInfoArtist = trackInfo.artist;
                                    trackInfoAlbum = trackInfo.album;
                                    trackInfoYear = trackInfo.year;
                                } else {
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                }
                                trackInfoShoutcast = "";
                                trackInfoDescription = track.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                pendingTrackInfoItem = null;
                                showDialog( 2 );
                            }
                        };
                    // Asset tracks are opened from the APK, prefixed with the playlist folder when
                    // one is set; for example folder "music" and uri "a.mp3" open "music/a.mp3".
                    if ( track.isAsset() ) {
                        final MetadataLoader metadataLoader = new MetadataLoader( listener );
                        trackInfoTask = metadataLoader;
                        try {
                            String trackFile = track.uri;
                            final String folder = (playlist != null) ? playlist.folder : null;
                            if ( (folder != null) && !"".equals( folder ) ) {
                                trackFile = folder + '/' + trackFile;
                            }

                            metadataLoader.execute( new AssetFileDescriptor[]{ getAssets( ).openFd( trackFile ) } );
                        } catch ( final IOException e ) {
                            e.printStackTrace( );
                            // When the asset cannot be opened the lookup is abandoned and the
                            // progress dialog is removed through a posted runnable, because this
                            // code runs while that dialog is being prepared.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if ( handler != null ) {
                                handler.post( new Runnable( ) {
                                    @Override
                                    public void run( ) {
                                        removeDialog( 3 );
                                    }
                                } );
                            }
                        }
                    } else {
                        // Any track that is neither a live stream nor an asset is read by uri.
                        final FileInfoTask fileInfoTask = new FileInfoTask( listener );
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute( new String[]{ track.uri } );
                    }
                } else {
                    // No pending track, for example after a restore without one, so the progress
                    // dialog is just removed.
                    if ( handler != null ) {
                        handler.post( new Runnable( ) {
                            @Override
                            public void run( ) {
                                removeDialog( 3 );
                            }
                        } );
                    }
                }
                break;
        }
    }

    /**
     * Reacts to the playlist manager's replies: a load or expansion replaces the local playlist
     * and syncs it to the service, a failed load triggers expansion, and an expansion error stops
     * the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context , Intent intent )
        {
            boolean autoPlay = false;
            String action = intent.getAction();
            if ( "com.dorvavia.Disco.Radio.Radio165043.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
                // Decided before the playlist is replaced: true when the service has no playlist
                // or is playing the one about to be replaced. It only hands the new list to the
                // service; no play intent is sent.
                autoPlay = audioService != null &&
                    (( audioService.getPlaylist( ) == null ) ||
                        audioService.getPlaylist( ).isSamePlaylist( playlist ));
                Playlist.RepeatMode repeatMode = ( playlist != null ) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode( );
                // The loaded list is read from the manager's static slot, which is also the slot
                // savePlaylist and expandPlaylist fill.
                final Playlist loadedPlaylist = Radio165043_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null ) {
                    playlist = loadedPlaylist;
                    // Every loaded playlist keeps the repeat mode of the list it replaces (OFF
                    // when there is none). Shuffle comes from getShuffleMode, not from the saved
                    // file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist( playlist );

                    setupPlaylistView();
                    // The loaded list is written back at once, so the saved file carries the
                    // repeat and shuffle modes set here.
                    savePlaylist();
                    // Passing the list again after updateServicePlaylist makes sure a service that
                    // had no playlist receives one.
                    if ( autoPlay ) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A paused service playing this list gets the blinking time display back after
                    // the list is swapped.
                    if ( audioService != null ) {
                        if ( isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) ) {
                            if( titleBlinker != null ) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ( "com.dorvavia.Disco.Radio.Radio165043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
                // The playlist wasn't loaded, try expanding it instead
                expandPlaylist();
            } else if ( "com.dorvavia.Disco.Radio.Radio165043.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
                // Same steps as PLAYLIST_LOADED without the save: expandPlaylist already asked the
                // manager to save after expanding. The refresh animation stops whether or not a
                // playlist came back.
                autoPlay = audioService != null &&
                    (( audioService.getPlaylist( ) == null ) ||
                        audioService.getPlaylist( ).isSamePlaylist( playlist ));
                Playlist.RepeatMode repeatMode = ( playlist != null ) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode( );
                final Playlist loadedPlaylist = Radio165043_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null ) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist( playlist );

                    setupPlaylistView();
                    if ( autoPlay ) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            } else if ( "com.dorvavia.Disco.Radio.Radio165043.PlaylistManager.broadcast.ERROR".equals( action ) ) {
                final String szStatus = intent.getStringExtra(
                        "com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS" );
                if ( szStatus != null ) {
                    // valueOf throws if the status string is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(szStatus);

                    switch ( status ) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        // Some other status, purposely ignored
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Broadcasts from the service are acted on only while it plays this activity's playlist, so a
     * list from another screen does not disturb these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context , Intent intent) {
            String szAction = intent.getAction();

            if ( !isPlayingThisPlaylist( ) ) {
                return;
            }
            if ( "com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED".equals(szAction) ) {
                final String stateName = intent.getStringExtra(
                        "com.dorvavia.Disco.Radio.extra.STATE");
                intent.getIntExtra(
                        "com.dorvavia.Disco.Radio.extra.PLAYER_TYPE" , 0 );
                // The state extra must hold a PlaybackState constant name for valueOf to succeed;
                // the player-type extra is read but its value is not used.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch ( state ) {
                    // Preparing shows the new title and the pause button and resets the position
                    // to zero before any progress arrives.
                    case Preparing:
                        if( audioService != null ) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons( true );
                        if( (titleBlinker != null) && (timeView != null) ) {
                            titleBlinker.stop();
                            timeView.setVisibility( View.VISIBLE );
                        }
                        if( seekBar != null ) {
                            seekBar.setProgress(0);
                        }
                        setTimeText( "0:00" );
                        break;
                    // Playing goes through updatePlaybackUi, which also restarts the once-a-second
                    // progress ticker.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if((titleBlinker != null) && (timeView != null) ) {
                            titleBlinker.stop();
                            timeView.setVisibility( View.VISIBLE );
                        }
                        break;
                    // Paused shows the play button and starts blinking the time display.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if( titleBlinker != null ) {
                            titleBlinker.start();
                        }
                        break;
                    // Stopped looks up the seek bar, resets the position to zero and, through the
                    // check below, clears the title unless it already shows the no_track text.
                    case Stopped:
                        if( seekBar == null ) {
                            seekBar = (SeekBar)findViewById( R.id.seekbar);
                        }
                        if( seekBar != null ) {
                            seekBar.setProgress( 0 );
                        }
                        setTimeText( "0:00" );
                        updatePlayPauseButtons(false);
                        if((titleBlinker != null) && (timeView != null) ) {
                            titleBlinker.stop();
                            timeView.setVisibility( View.VISIBLE );
                        }
                        // For example, a stopped stream whose title was "Station X" shows an empty
                        // title, while a title equal to the no_track string is kept.
                        if ( (statusText != null) && !statusText.equals( getString(R.string.no_track)) )
                        {
                            setTrackTitle( "" );
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so row indicators follow the
                // playing track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged( );
                }
            } else if ( "com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED".equals( szAction ) ) {
                // A missing position extra counts as 0 and is shown as the start of the track.
                if( seekBar != null ) {
                    final int progress = intent.getIntExtra(
                            "com.dorvavia.Disco.Radio.extra.SEEK_POSITION" ,
                            0 );
                    seekBar.setProgress( progress );
                    setTimeText( TimeFormatter.format( progress ) );
                } else {
                    final int position = intent.getIntExtra(
                            "com.dorvavia.Disco.Radio.extra.SEEK_POSITION" ,
                            0 );
                    setTimeText( TimeFormatter.format( position ) );
                }
            } else if ( "com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( szAction ) ) {
                // An empty or missing text shows the no_track string; while the service is
                // stopped, any other text is blanked unless the current title is the no_track
                // text.
                String newTrackTitle = intent.getStringExtra(
                    "com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT");
                if ( (newTrackTitle == null) || (newTrackTitle.length() == 0) ) {
                    newTrackTitle = getString( R.string.no_track );
                } else if(
                    (audioService != null) &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) ) {
                    if ( (statusText != null) && !statusText.equals( getString(R.string.no_track)) )
                    {
                        newTrackTitle = "";
                    }
                }
                setTrackTitle( newTrackTitle );
            } else if ( "com.dorvavia.Disco.Radio.broadcast.ERROR".equals( szAction ) ) {
                // Errors replace the title line; a broadcast without a message changes nothing.
                String szMessage = intent.getStringExtra(
                    "com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE"
                );
                if( szMessage != null ) {
                    setTrackTitle( szMessage );
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context , Intent intent) {
            String szAction = intent.getAction( );

            if ( !"com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET".equals( szAction ) ) {
                "com.dorvavia.Disco.Radio.SetRingtoneService.ERROR".equals( szAction );
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context , Intent intent )
        {
        }
    }

    /**
     * Reconciles the cache service's records with files on disk and with current playback, item by
     * item, and reports whether anything changed. doInBackground reads activity's fields from a
     * worker thread and onPostExecute refreshes the list on the main thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio165043 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            final Playlist playlist = activity.playlist;
            final AudioService audioService = activity.audioService;
            boolean changed = false;

            // Without a playlist or a bound cache service there is nothing to reconcile and the
            // result is false.
            if ( ( playlist == null ) || ( activity.audioCacheService == null ) ) {
                if ( playlist != null ) {
                    final AudioCacheService cacheService = activity.audioCacheService;
                }
            } else {
                // Read once, so the whole pass uses the same download decision.
                final boolean allowDownloads = NetworkState.isDownloadAllowed();

                if ( audioService != null ) {
                    final AudioItem currentItem;
                    final int itemCount;
                    final boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if ( isPlayingThisPlaylist ) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        // When the service plays another list, items are compared with
                        // AudioItem.empty() instead of the service's current item.
                        currentItem = AudioItem.empty();
                    }

                    itemCount = playlist.size();
                    for ( int i = 0; i < itemCount; i++ ) {
                        // onStop cancels the task, so the loop checks before each item and exits
                        // early.
                        if ( isCancelled( ) ) {
                            break;
                        }

                        final AudioItem item = playlist.getItem(i);
                        if ( item == null ) {
                            continue;
                        }

                        final String itemUri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if ( activity.audioCacheService.contains( itemUri ) ) {
                            CacheItem cacheData = activity.audioCacheService.getItem( itemUri );
                            // A record marked cached loses the flag when its file name is empty or
                            // the file no longer exists on disk.
                            if ( cacheData.cached ) {
                                // Is the cached file still there?
                                boolean allowFlag =
                                    activity.audioCacheService != null &&
                                        ( cacheData.fileName != null ) &&
                                        (cacheData.fileName.length() > 0) &&
                                        (new File( activity.audioCacheService
                                                         .getFilePath( cacheData.fileName )
                                        ).exists( ));
                                if ( !allowFlag ) {
                                    activity.audioCacheService.setItemFlag( itemUri , false );
                                    changed = true;
                                }
                            } else if ( cacheData.state == CacheItem.CacheState.DOWNLOADED ) {
                                boolean allowFlag =
                                    activity.audioCacheService != null &&
                                        ( cacheData.fileName != null ) && (cacheData.fileName.length( ) > 0) &&
                                        (new File( activity.audioCacheService
                                                         .getFilePath(cacheData.fileName)
                                        ).exists( ));
                                if ( allowFlag ) {
                                    activity.audioCacheService.setItemFlag( itemUri , true );
                                } else {
                                    activity.audioCacheService.setItemStatus(
                                        itemUri , CacheItem.CacheState.NONE
                                    );
                                }
                                changed = true;
                            }

                            final CacheItem.CacheState itemState = cacheData.state;
                            // Queued records are sent to the download queue only when downloads
                            // are allowed and the item is downloadable and not a live stream.
                            if ( allowDownloads && (itemState == CacheItem.CacheState.QUEUED) ) {
                                if ( item.isDownloadable() && !item.type.isLiveStream() ) {
                                    activity.audioCacheService.enqueueDownload( itemUri );
                                }
                            } else if ( ((itemState == CacheItem.CacheState.PLAYING) ||
                                            (itemState == CacheItem.CacheState.STREAMING)) ) {
                                // A record still marked playing or streaming is set to STOPPED
                                // unless it is the current item of this playlist in the service.
                                if ( !isPlayingThisPlaylist || !isCurrentItem ) {
                                    activity.audioCacheService.setItemStatus(
                                        itemUri , CacheItem.CacheState.STOPPED
                                    );
                                    changed = true;
                                }
                            }
                        }

                        // Applies whether or not the cache already knew the uri: the current item
                        // of this playlist is marked STREAMING or PLAYING while playing, or PAUSED
                        // while paused.
                        if ( isPlayingThisPlaylist && isCurrentItem ) {
                            if ( audioService.isPlaying() ) {
                                activity.audioCacheService.setItemStatus(
                                    itemUri , audioService.isStreaming()
                                                ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING
                                );
                                changed = true;
                            } else if ( audioService.isPaused() ) {
                                activity.audioCacheService.setItemStatus(
                                    itemUri , CacheItem.CacheState.PAUSED
                                );
                                changed = true;
                            }
                        }
                    }
                } else {
                    // audio service isn't bound yet so just sync the cached files
                    final int itemCount = playlist.size();
                    // Same file checks as above but without any playback-state handling, since
                    // there is no service to compare against.
                    for ( int i = 0; i < itemCount; i++ ) {
                        if ( isCancelled( ) ) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if ( item == null ) {
                            continue;
                        }

                        String itemUri = item.uri;
                        if ( activity.audioCacheService.contains( itemUri ) ) {
                            CacheItem cacheData = activity.audioCacheService.getItem( itemUri );
                            if ( cacheData.cached ) {
                                boolean allowFlag =
                                    activity.audioCacheService != null &&
                                        ( cacheData.fileName != null ) &&
                                        (cacheData.fileName.length() > 0) &&
                                        ( new File( activity.audioCacheService
                                                                 .getFilePath( cacheData.fileName )
                                        ).exists( ));
                                if ( !allowFlag ) {
                                        activity.audioCacheService.setItemFlag( itemUri , false );
                                        changed = true;
                                }
                            } else if ( cacheData.state == CacheItem.CacheState.DOWNLOADED ) {
                                boolean allowFlag =
                                    activity.audioCacheService != null &&
                                        ( cacheData.fileName != null ) &&
                                        ( cacheData.fileName.length() > 0 ) &&
                                        (new File( activity.audioCacheService
                                                             .getFilePath( cacheData.fileName )
                                        ).exists( ));
                                if ( allowFlag ) {
                                    activity.audioCacheService.setItemFlag( itemUri , true );
                                } else {
                                    activity.audioCacheService.setItemStatus(
                                        itemUri , CacheItem.CacheState.NONE
                                    );
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // The flag is boxed because this AsyncTask is declared without type arguments.
            return new Boolean( changed );
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute( Object result )
        {
            Boolean changed = (Boolean)result;

            // A cancelled task leaves the list alone even if it found changes.
            if ( !isCancelled( ) ) {
                if ( changed ) {
                    if ( activity.recyclerView != null ) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Menu items that end with isHandled false are passed on to the base activity; the shuffle
     * items always fall through after changing the mode, and the repeat items fall through when
     * there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean isHandled;

        switch( item.getItemId( ) ) {
            // Saves the list scroll position before asking the manager to expand the playlist
            // again.
            case R.id.refresh:
                saveListState( );
                expandPlaylist( );
                buildEventName( );
                getActivityTitleForAnalytics( );
                isHandled = true;
                break;

            case R.id.goto_current_track:
                // This item only shows the no_current_track message.
                Toast.makeText(
                        this , R.string.no_current_track, Toast.LENGTH_LONG
                ).show();
                isHandled = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistOrder( Playlist.ShuffleMode.SHUFFLE , null );
                isHandled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistOrder( Playlist.ShuffleMode.SEQUENTIAL , null );
                isHandled = false;
                break;

            case R.id.repeat_mode_off:
                if( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.OFF , null );
                    isHandled = true;
                } else {
                    isHandled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                } else {
                    isHandled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                } else {
                    isHandled = false;
                }
                break;

            // Share text comes from the service's now-playing text and shareable uri when the
            // service has a track, otherwise from the current item of this playlist, and finally
            // from the station name. For example, service text "Song" with a shareable uri gives
            // the listening_to text for "Song", a space, then the uri.
            case R.id.share:
                String nowPlaying = "",
                        nowPlayingName = "",
                        nowPlayingUrl = "";

                // This branch uses the service's track even when the service is playing a
                // different playlist.
                if ( audioService != null && audioService.hasTrack() ) {
                    nowPlayingName = audioService.getNowPlayingText();
                    if ( (nowPlayingName != null) && (nowPlayingName.length() > 0) ) {
                        // The no_track text is dropped so a share does not say the user is
                        // listening to nothing.
                        if ( !nowPlayingName.equals( getString(R.string.no_track) )) {
                            nowPlayingName =
                                    getString( R.string.listening_to, nowPlayingName );
                        } else {
                            nowPlayingName = "";
                        }
                    } else {
                        nowPlayingName = "";
                    }
                    final AudioItem serviceTrack = audioService.getCurrentItem();
                    if ( serviceTrack != null && serviceTrack.hasShareableUri( ) ) {
                        nowPlayingUrl = serviceTrack.uri;
                        if ( nowPlayingName.length() > 0 ) {
                            nowPlayingName += " ";
                        }
                        nowPlayingName += nowPlayingUrl;
                    }
                    nowPlaying = nowPlayingName;
                } else {
                    if( playlist != null && playlist.getCurrentIndex() != -1 )
                    {
                        nowPlaying = buildNowPlayingText( playlist.getCurrentItem( ) );
                    }
                }
                // With nothing else to say, the share names the station chosen by stationId.
                if ( nowPlaying.length() == 0 ) {
                    nowPlaying = getString(
                            R.string.listening_to ,
                            StationNames.getName( this ,
                                            stationId )
                    );
                }
                android.content.Intent sendIntent= new android.content.Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra( Intent.EXTRA_TEXT,
                        nowPlaying);
                startActivity(sendIntent);
                isHandled = true;
                break;

            // Stop is handled here as well as on the control button, both by sending the service's
            // stop action.
            case R.id.stop:
                if ( audioService != null ) {
                    final Intent intent = new Intent(
                            audioService.getStopAction(), null , Radio165043.this , audioService.getClass() );
                    startService(intent);
                }
                isHandled = true;
                break;

            default:
                isHandled = false;
                break;
        }

        if ( !isHandled ) {
            if ( super.onOptionsItemSelected(item) ) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * One named preferences file holds "PLAYLIST_MODE" and "REPEAT_MODE"; list position and track
     * state go to this activity's own preferences through getPreferences.
     */
    private SharedPreferences getAudioPreferences( )
    {
        return getSharedPreferences("com.dorvavia.Disco.Radio.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final boolean rc = super.onPrepareOptionsMenu( menu );

        return rc;
    }

    @Override
    public void onSaveInstanceState( Bundle savedInstanceState )
    {
        super.onSaveInstanceState( savedInstanceState);
        View scrollView;

        // The pending track is saved only while a lookup is running, and its presence makes
        // onCreate request the playlist with maximum age 0.
        if ( pendingTrackInfoItem != null ) {
            savedInstanceState.putParcelable( "GettingTrackInfo" , pendingTrackInfoItem );
        }
        savedInstanceState.putString( "LastBad7Html" , lastBadHtml );
        savedInstanceState.putBoolean( "ShowingTrackInfo" , showingTrackInfo );
        // The dialog's scroll position is read only while it is showing; otherwise no scroll key
        // is written and onCreate falls back to 0.
        if( showingTrackInfo && (trackInfoView != null) ) {
            scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString( "TrackInfoTitle" , trackInfoTitle );
        savedInstanceState.putString( "TrackInfoAlbum" , trackInfoAlbum );
        savedInstanceState.putString( "TrackInfoArtist" , trackInfoArtist );
        savedInstanceState.putString( "TrackInfoYear" , trackInfoYear );
        savedInstanceState.putString( "TrackInfoShoutcast" , trackInfoShoutcast );
        savedInstanceState.putString( "TrackInfoDescription" , trackInfoDescription );

        savedInstanceState.putBoolean( "StartProgressWhenActionReady" , progressWhenReady );
        savedInstanceState.putBoolean( "NeedRefreshAction" , refreshPending );
        savedInstanceState.putBoolean( "PlaylistIsExpandable" , playlistExpandable );
        savedInstanceState.putString( "StatusText" , statusText );
    }

    @Override
    protected void onPause( )
    {
        // List position is saved on every pause so setupPlaylistView can scroll back to it.
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onResume( )
    {
        super.onResume();
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible or the list is empty,
     * together with the playlist's playback state name and current index, all committed
     * synchronously.
     */
    private void saveListState( )
    {
        if( layoutManager != null ) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Seeds the manager's static slot with a playlist carrying this station's name, id, automatic
     * source and current shuffle mode, then sends the resource array ids to expand and asks for
     * the result to be saved. The manager answers with PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist( )
    {
        // The application context is used so the intent does not hold on to this activity.
        final Intent serviceIntent = new Intent(
                "com.dorvavia.Disco.Radio.Radio165043.PlaylistManager.action.EXPAND", null,
                getApplicationContext( ) , Radio165043_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio165043/radio_playlist_404187_432666_165043";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio165043_PlaylistManager.setCurrentPlaylist( expander.build() );

        serviceIntent.putExtra( "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID" , R.array.Radio165043_track_files );
        serviceIntent.putExtra( "com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID" , R.array.Radio165043_track_titles );
        serviceIntent.putExtra( "com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID" , R.array.Radio165043_track_descriptions );
        serviceIntent.putExtra( "com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio165043_track_types );
        serviceIntent.putExtra( "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME" , "Radio165043_playlist.json" );
        serviceIntent.putExtra( "com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING" , true );
        startService( serviceIntent );
        // Runs after the request is sent; the animation stops when PLAYLIST_EXPANDED or an
        // expansion error arrives.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first call and afterwards swaps its playlist, restores the saved
     * scroll position, runs any pending auto-play, and starts a cache sync when the cache service
     * is bound.
     */
    private void setupPlaylistView()
    {
        if ( recyclerView == null ) {
            return;
        }

        // The activity is passed as context, click listener and context-menu listener, and each
        // row uses this station's own row layout.
        if ( recyclerView.getAdapter() == null ) {
            RecyclerView listView = recyclerView;
            AudioListAdapter adapter = new AudioListAdapter(
                this, this, this, playlist, R.layout.audio_list_row_radio165043
            );
            listView.setAdapter( adapter );
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.setPlaylist(playlist);
            }
        }
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
            }
        }
        // Scrolling happens even without a playlist, but auto-play and cache sync need one.
        if ( playlist == null ) {
            return;
        }
        if ( audioService != null ) {
            // Auto-play only starts when the service is stopped, or paused on another playlist, so
            // it never interrupts this playlist; the flags are cleared either way. For example,
            // autoPlayTrack 2 with the service paused on this list plays nothing and resets the
            // flag.
            if ( autoPlayTrack >= 0 ) {
                boolean playing = playlist.isSamePlaylist( audioService.getPlaylist() );
                if ( audioService.isStopped() ||
                        (audioService.isPaused() && !playing) ) {
                    playTrack( autoPlayTrack );
                }
                autoPlayTrack = -1;
                needsAutoPlay = false;
            } else if ( needsAutoPlay ) {
                boolean playing = playlist.isSamePlaylist( audioService.getPlaylist() );
                if ( audioService.isStopped()  ||
                        (audioService.isPaused() && !playing) ) {
                    playTrack( 0 );
                }
                needsAutoPlay = false;
            }
        }
        // A fresh sync task replaces the reference, so onStop cancels the newest one.
        if ( audioCacheService != null ) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio165043.this;
            cacheSyncTask.execute();
        }
    }

    @Override
    protected void onRestart( )
    {
        super.onRestart( );

        // After a restart, an expanded list is expanded again and a saved one is reloaded if no
        // older than 24 hours; other statuses leave the current list.
        if ( playlistExpandable ) {
            AdManager.refresh( );

            PlaylistStatus status = Radio165043_PlaylistManager.readStatus(this);
            if ( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            } else if ( status == PlaylistStatus.SAVED ) {
                loadPlaylist( 86400000L );
            }
        }
    }

    @Override
    protected void onUserLeaveHint( )
    {
    }

    @Override
    protected void onToolbarSwatchReady( int swatch , int accent )
    {
        LinearLayout menuBar;

        // A swatch of -1 means none was found, so the controls bar keeps its background, but the
        // accent colour is still applied.
        if ( swatch != -1 ) {
            swatchColor = swatch;
            menuBar = (LinearLayout) findViewById(R.id.music_controls);
            if (menuBar != null) {
               menuBar.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColor( accent );
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode , String[] permissions, int[] grantResults)
    {
        // Request codes 1, 2 and 3 are the sound types passed by setRingtoneWithPermission; a
        // grant finishes setting the sound for the stored row.
        switch( requestCode ) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if ( (grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED ) ) {
                    setRingtone( pendingTrackPosition , RingtoneManager.TYPE_RINGTONE );
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if ( (grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED ) ) {
                    setRingtone( pendingTrackPosition , RingtoneManager.TYPE_NOTIFICATION );
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if ( (grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED ) ) {
                    setRingtone( pendingTrackPosition , RingtoneManager.TYPE_ALARM );
                }
                break;

            default:
                super.onRequestPermissionsResult( requestCode ,
                         permissions , grantResults );
                break;
        }
        // Pending values are cleared for every request code, granted or not.
        pendingPermissionRequest = -1;
        pendingTrackPosition = -1;
    }

    @Override
    protected void onActivityResult(
            int requestCode , int resultCode , Intent data )
    {
        switch( requestCode ) {
            case 50:
                 // Code 50 returns from the write-settings screen; if writing is now allowed, the
                 // stored request continues with the storage permission step, otherwise it is
                 // dropped.
                 if ( canWriteSettings( ) ) {
                    if ( ( pendingPermissionRequest != -1 ) &&
                            ( pendingTrackPosition != -1 ) ) {
                        setRingtoneWithPermission(
                                pendingPermissionRequest, pendingTrackPosition );
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingTrackPosition = -1;
                }
                break;
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Only records that a configuration change is retaining state; the base class supplies the
        // retained object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();

    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The content ad is loaded again into the same layout that onCreate used.
        AdManager.loadContentAd(this , (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onItemClick(int track) {
        // Negative positions from the adapter are ignored.
        if ( track < 0 ) {
            return;
        } else {
            playTrack(track);
            buildEventName( );
            getActivityTitleForAnalytics( );
        }
    }

    /**
     * Marks the track current in the playlist, then, if the adapter has an item at that position
     * and a service is known, hands the playlist to the service and sends a play intent with the
     * index. titleView is nulled so updatePlaybackUi rewrites the title, and if not yet bound the
     * same intent is used to bind.
     */
    private void playTrack(int track)
    {
        final AudioListAdapter adapter;
        AudioItem pendingItem;
        Intent intent;
        if ( playlist != null ) {
            playlist.setCurrentIndex(track);
        }
        adapter = (AudioListAdapter)recyclerView.getAdapter();
        pendingItem = adapter != null ?
                adapter.getItem(track) : null;
        // Without a service reference nothing is started, although the playlist's current index
        // has already moved.
        if ( (pendingItem != null) && (audioService != null) ) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlayOnLoad(false);

            intent = new Intent(
                    audioService.getPlayAction() ,
                    null , Radio165043.this , audioService.getClass( ));

            intent.putExtra( "com.dorvavia.Disco.Radio.extra.TRACK_INDEX" , track );

            startService( intent );
            titleView = null;
            if ( !audioBound ) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi( );
            }
        }
    }

    /**
     * The menu group id encodes the action and the item id encodes the row position, which
     * onContextItemSelected reads back. Groups 1, 2 and 3 match the sound type codes used by the
     * permission steps.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
        if( playlist != null ) {
            if (playlist.isValidIndex(itemPosition)) {
                AudioItem track = playlist.getItem(itemPosition);
                if (track != null) {
                    menu.setHeaderTitle(track.title);
                    menu.add(6 , itemPosition , 0 ,
                                R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs a phone, matching the check in setRingtone.
                if ( ringtoneAllowed && hasPhoneFeature( ) ) {
                    menu.add(1 , itemPosition , 0 , R.string.audio_context_menu_ringtone);
                }
                if ( notificationAllowed ) {
                    menu.add(2 , itemPosition , 0 , R
                                .string.audio_context_menu_notification_sound);
                }
                if ( alarmAllowed ) {
                    menu.add(3 , itemPosition , 0 , R.string
                                .audio_context_menu_alarm_sound);
                }
                if ( shareAllowed ) {
                    menu.add(4 , itemPosition , 0 ,
                                R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * An item id of -1 cannot be a row position and goes to the base class. Groups 11 to 19 are
     * handled here although onCreateItemContextMenu does not add them.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        int itemPosition;

        itemPosition = item.getItemId( );
        if ( itemPosition == -1 ) {
            return super.onContextItemSelected( item );
        }

        int groupId = item.getGroupId( );
        Intent intent;
        String description;
        Intent cacheIntent;
        PendingIntent resultIntent;
        int requestCode;
        Playlist pendingPlaylist;
        String trackName;

        switch( groupId ) {
            // Marks the row as pending and shows progress dialog 3, whose onPrepareDialog starts
            // the lookup for it.
            case 6:
                if( playlist != null ) {
                    AudioItem track = playlist.getItem(itemPosition);
                    if (track != null) {
                        track.type.isLiveStream();
                        pendingTrackInfoItem = track;
                        showDialog(3);
                    }
                }
                return true;
            // Sound entries first ensure the write-settings grant, then go through the storage
            // permission step in setRingtoneWithPermission.
            case 1:
                if ( ringtoneAllowed ) {
                    if ( canWriteSettings() ) {
                        setRingtoneWithPermission(
                                1,
                                itemPosition);
                    } else {
                        requestWriteSettingsPermission(
                                1,
                                itemPosition
                        );
                    }
                }
                return true;
            case 2:
                if ( notificationAllowed ) {
                    if ( canWriteSettings() ) {
                    setRingtoneWithPermission(
                            2,
                            itemPosition
                            );
                    } else {
                    requestWriteSettingsPermission(
                            2,
                            itemPosition
                            );
                    }
                }
                return true;
            case 3:
                if ( alarmAllowed ) {
                    if ( canWriteSettings() ) {
                    setRingtoneWithPermission(
                            3,
                            itemPosition
                            );
                    } else {
                    requestWriteSettingsPermission(
                            3,
                            itemPosition
                            );
                    }
                }
                return true;
            case 4:
                // Shares the row's text, or the station name when that text is empty; a missing
                // item or playlist shows an error toast instead.
                if ( shareAllowed ) {
                    intent = null;
                    if ( playlist != null ) {
                        AudioItem track = playlist.getItem(itemPosition);
                        if (track != null) {
                            description = buildNowPlayingText(track);
                            if (description.length() == 0) {
                                description = getString(
                                        R.string.listening_to,
                                        StationNames.getName(
                                                this, stationId
                                        )
                                );
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(
                                    this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    } else {
                        Toast.makeText(
                                this, R.string.error_no_playlist, Toast.LENGTH_LONG
                        ).show();
                    }
                    if ( intent != null ) {
                        startActivity( intent );
                    }
                }
                return true;

            // Both group ids play the row and then fall through to the analytics calls after the
            // switch.
            case 14:
            case 15:
                playTrack( itemPosition );
                break;

            // Stop, pause and replay act only when the row is the current track of the playlist
            // the service is playing.
            case 17:
                if ( (audioService != null) && (playlist != null) ) {
                    if ( playlist.isSamePlaylist( audioService.getPlaylist( ) ) &&
                            (playlist.isCurrentIndex(itemPosition) == true) ) {
                        audioService.playerType = 3;
                        audioService.setAutoPlayOnLoad(false);

                        intent = new Intent(
                                audioService.getStopAction( ),
                                null , this , audioService.getClass( ));
                        startService( intent );
                    }
                }
                return true;

            case 16:
                if ( (audioService != null) && (playlist != null) ) {
                    if ( playlist.isSamePlaylist( audioService.getPlaylist( ) ) &&
                            (playlist.isCurrentIndex(itemPosition) == true) ) {
                        audioService.playerType = 3;
                        audioService.setAutoPlayOnLoad(false);

                        intent = new Intent(
                                audioService.getPauseAction( ),
                                null , this , audioService.getClass( ));
                        startService( intent );
                    }
                }
                return true;

            // Replay also resets the stored cache progress to 0; for a row that is not playing
            // only the cache progress is reset.
            case 18:
                if ( (audioService != null) && (playlist != null) ) {
                    if ( playlist.isSamePlaylist( audioService.getPlaylist( ) ) &&
                        (playlist.isCurrentIndex(itemPosition) == true) ) {
                        audioService.playerType = 3;
                        audioService.setAutoPlayOnLoad(false);
                        audioService.replay();
                        if ( audioCacheService != null ) {
                            audioCacheService.setItemProgress( playlist.getUri(itemPosition), 0 );
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    } else if ( audioCacheService != null ) {
                        audioCacheService.setItemProgress( playlist.getUri(itemPosition), 0 );
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Queues a download of a downloadable, non-live row, using the bound cache service or,
            // if not bound, a DOWNLOAD intent without auto-play.
            case 12:
                if ( playlist != null ) {
                    AudioItem track = playlist.getItem(itemPosition);
                    if ( (track != null) && track.isDownloadable() &&
                            !track.type.isLiveStream() ) {
                        if ( audioCacheService != null ) {
                            audioCacheService.enqueueDownload( track.uri );
                        } else {
                            cacheIntent = new Intent(
                                "com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext( ), AudioCacheService.class
                            );
                            cacheIntent.putExtra(
                                    "com.dorvavia.Disco.Radio.extra.FROM_URI",
                                    track.uri
                            );
                            cacheIntent.putExtra(
                                "com.dorvavia.Disco.Radio.extra.AUTOPLAY",
                                false
                            );
                            startService(cacheIntent);
                        }
                    }
                }
                return true;

            // Cancelling a download needs the bound cache service; without it the request is
            // dropped.
            case 13:
                if ( ( playlist != null ) && ( audioCacheService != null ) ) {
                    AudioItem track = playlist.getItem(itemPosition);
                    if ( track != null ) {
                        audioCacheService.cancelDownload( track.uri );
                    }
                }
                return true;

            // Deletes the cached copy through the bound service or, if not bound, a DELETE intent.
            case 19:
                if ( playlist != null ) {
                    AudioItem track = playlist.getItem(itemPosition);
                    if ( track != null ) {
                        if ( audioCacheService != null ) {
                            audioCacheService.deleteItem( track.uri );
                        } else {
                            cacheIntent = new Intent(
                                "com.dorvavia.Disco.Radio.AudioCache.action.DELETE",
                                null, getApplicationContext( ), AudioCacheService.class
                            );
                            cacheIntent.putExtra(
                                "com.dorvavia.Disco.Radio.extra.FROM_URI",
                                track.uri
                            );
                            startService(cacheIntent);
                        }
                    }
                }
                return true;

            // Downloads the row and plays it when done: a PendingIntent for the play action
            // carries the index, playlist id, manager prefix, title and a nested PendingIntent
            // that loads the saved playlist.
            case 11:
                if ( playlist != null ) {
                    AudioItem track = playlist.getItem(itemPosition);
                    if ( (track != null) && track.isDownloadable() && !track.type.isLiveStream() ) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so the
                        // system does not hand back an earlier PendingIntent with the same code
                        // and an equal intent.
                        requestCode = IdGenerator.next();
                        pendingPlaylist = playlist;

                        // Started by the cache service once the download is complete
                        Intent playIntent = new Intent(
                            "com.dorvavia.Disco.Radio.audio.action.PLAY", null, this, AudioService.class
                        );
                        trackName = track.title;

                        playIntent.putExtra( "com.dorvavia.Disco.Radio.extra.TRACK_INDEX" , itemPosition );
                        playIntent.putExtra( "com.dorvavia.Disco.Radio.extra.PLAYER_TYPE" , 3 );
                        if( pendingPlaylist != null ) {
                            playIntent.putExtra( "com.dorvavia.Disco.Radio.extra.PLAYLIST_ID", pendingPlaylist.id );
                        }
                        playIntent.putExtra( "com.dorvavia.Disco.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio165043_PlaylistManager.getActionPrefix( ) );
                        if ((trackName != null) && !trackName.isEmpty() ) {
                            playIntent.putExtra( "com.dorvavia.Disco.Radio.extra.TITLE", trackName );
                        }

                        // Attach an intent to the playIntent to load the playlist
                        Intent loadIntent = Radio165043_PlaylistManager.createLoadIntent( this, "Radio165043_playlist.json" );
                        playIntent.putExtra( "com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService( this,
                                IdGenerator.next(), loadIntent, 0 ) );

                        // Flags 0 create a new PendingIntent or return an existing matching one
                        // unchanged.
                        resultIntent = PendingIntent.getService(
                            this, requestCode, playIntent, 0 );
                        if ( resultIntent != null ) {
                            // Have the cache service send audio play intent when download is complete
                            if ( audioCacheService != null ) {
                                // The bound cache service receives the play PendingIntent
                                // directly; otherwise a DOWNLOAD intent carries it with auto-play
                                // set to true.
                                audioCacheService.download(track.uri, false, true, resultIntent);
                            } else {
                                cacheIntent = new Intent(
                                    "com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext( ), AudioCacheService.class
                                );
                                cacheIntent.putExtra(
                                    "com.dorvavia.Disco.Radio.extra.FROM_URI",
                                    track.uri
                                );
                                cacheIntent.putExtra(
                                    "com.dorvavia.Disco.Radio.extra.AUTOPLAY",
                                    true
                                );
                                cacheIntent.putExtra(
                                    "com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT",
                                    resultIntent
                                );
                                startService( cacheIntent );
                            }
                            break;
                        } else {
                            Toast.makeText(
                                this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG
                            ).show();
                            return true;
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected( item );
        }

        // Reached only by groups that break out of the switch: 14, 15 and a successful download
        // request from group 11.
        buildEventName();
        getActivityTitleForAnalytics();

        return true;
    }
}
