/*
 * Drives a radio playlist screen: a list of audio items with play, pause and stop controls, bound
 * to AudioService for playback and AudioCacheService for cached-file state. The playlist comes
 * from Radio76643_PlaylistManager, which is asked by intent to load, expand or save and answers
 * through local broadcasts; PlaylistManagerReceiver turns these into a new playlist, an adapter
 * refresh and a hand-over to the service. onCreate requests or builds the playlist, onStart binds
 * both services and registers the receivers, and onStop saves, unbinds and unregisters. Context
 * menu actions set sounds after permission checks, share, manage cached downloads or open a track
 * info dialog that background tasks fill.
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
 * Registers itself as click listener for the control buttons and as both item click and context
 * menu listener of AudioListAdapter, which is why refreshPlaylistAdapter passes this three times.
 * Most handlers read the shared fields audioService, audioCacheService and playlist, and any of
 * these can be null at a given moment, so nearly every path checks them before use.
 */
public class Radio76643 extends AndromoActivity
implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    private static boolean enabledByDefault = true;
    /**
     * Shared by all instances of this screen; isParentReachable asks it, with the string
     * "material", whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last toolbar color passed to onToolbarSwatchReady that was not -1; it is painted as the
     * background of the music controls.
     */
    private int toolbarColor;
    /**
     * Mirror of the title label, kept by setTrackTitle. It is saved as StatusText, restored in
     * onCreate, and compared against the no_track placeholder by the Stopped and
     * NOW_PLAYING_TEXT_CHANGED handlers to decide whether the title is blanked.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can still point at the
     * service after onServiceDisconnected or onStop; serviceBound tells whether the binding is
     * currently live.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered: onStart creates and registers it, onStop unregisters and
     * nulls it, so the null check in onStart prevents a second registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set on connect and cleared on disconnect or in onStop; onStart binds the cache service only
     * while it is false.
     */
    private boolean cacheServiceBound;
    /**
     * Set when the cache service connects and not cleared on disconnect, so a non-null value only
     * means a connection has happened. Download, cancel, delete and progress paths call it
     * directly when set and otherwise start AudioCacheService with an action intent.
     */
    private AudioCacheService audioCacheService;
    /**
     * Same register-in-onStart and unregister-in-onStop pattern as audioServiceReceiver.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Same pattern as the other receivers; it delivers the manager's load, expand, save and error
     * results.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate; onStart and onStop use it to register and unregister the three
     * receivers, so it must exist before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The most recent cache sync pass. The reference is replaced each time the cache service
     * connects or the adapter is refreshed with a known cache service; onStop cancels the task
     * held here.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the track info dialog content, inflated once in onCreateDialog(2); onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is reset to 0 whenever new info is
     * shown, captured in onSaveInstanceState and restored by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Track info dialog fields, filled by fillStreamTrackInfo for streams or by TrackInfoCallback
     * for files and assets, each saved and restored through the instance bundle. A null or empty
     * value hides its section when the dialog is prepared.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) so onPrepareDialog knows
     * what to fetch, and cleared once the result is shown or the fetch is cancelled;
     * onSaveInstanceState writes it only while non-null.
     */
    AudioItem pendingTrackItem;
    /**
     * Running fetch, one of StreamInfoTask, MetadataLoader or FileInfoTask; kept so that
     * cancelling the spinner or onDestroy can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * URL of the last live stream whose metadata fetch returned null; saved as LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Whether the resource arrays describe a playlist that the manager service must expand. When
     * true the playlist is loaded from and saved to the JSON file, onRestart reloads it and onStop
     * saves it; otherwise the list is built in onCreate from resources.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once both the playlist and the service are ready;
     * onServiceConnected and refreshPlaylistAdapter consume and clear it, and onCreate always
     * starts it as false.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Playlist list view, set in onCreate before any service can connect; playTrack, onClick, the
     * receivers and the sync task reach the adapter through it.
     */
    protected RecyclerView recyclerView;
    /**
     * Vertical layout manager, used to restore the saved scroll row in refreshPlaylistAdapter and
     * to find the first fully visible row in savePlaylistState.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, looked up in onCreateOptionsMenu only when needRefreshAction is set and
     * null otherwise; while it is null the spinner methods only update progressActive.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while a refresh spinner is wanted but the menu item does not exist yet.
     */
    private boolean progressActive;
    /**
     * Whether the options menu keeps its refresh item; set together with playlistExpandable and
     * saved as NeedRefreshAction.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is showing or must reopen after recreation; the OK button
     * and cancel both clear it, and onPrepareDialog fills dialog 2 only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. It is replaced wholesale by onCreate,
     * PlaylistManagerReceiver and onServiceConnected, which may adopt the service's own instance,
     * so code should read the field each time instead of keeping an old reference.
     */
    private Playlist playlist;
    private CacheSession cacheObserver;
    /**
     * Views looked up lazily with findViewById on first use. seekBar and trackTitleView are nulled
     * in onStop so they are fetched again, and a null trackTitleView also makes syncPlayerUi
     * reread the title from the service.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Index passed to StationNames for the share fallback text; it stays -1 only until onCreate
     * resolves the default index.
     */
    int themeId = -1;
    /**
     * -1 when no sound request is waiting. Otherwise this holds request 1 to 3, and
     * pendingPermissionIndex the playlist index.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Packed ARGB colors for the control icons and labels; applyThemeColor replaces them once the
     * toolbar theme or toolbar swatch supplies a color.
     */
    private int controlColor = 0xDFFFFFFF;
    private int controlSecondaryColor = 0xDFFFFFFF;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrack binds again
     * when it is false instead of syncing the controls directly.
     */
    private boolean serviceBound = false;
    /**
     * True from bindService until onStop; keeps onStart from binding twice while a bind is
     * pending.
     */
    private boolean serviceBinding = false;
    /**
     * Each flag gates both the matching context menu entry in onCreateItemContextMenu and its
     * handling in onContextItemSelected, so a group that is not allowed is neither offered nor
     * acted on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Phase of the pause blink: true means the next tick makes the time label visible, false means
     * it hides it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the activity's main thread; the track
     * info paths use it to reach the dialogs from fetch callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Playlist index to auto-play once playlist and service are both ready; -1 for none.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection for AudioService, bound in onStart and, while not bound, again by playTrack;
     * onStop unbinds it.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Runs on every bind. Takes the service from the local binder, refreshes the controls,
        // then reconciles the two playlists and performs any auto-play asked for by the launching
        // intent.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder holds the service behind serviceRef. A null result leaves audioService
            // null, and the playlist work below is skipped.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            // Set before the UI sync and playlist work, since playTrack, called below for
            // auto-play, checks it to choose between binding and syncing.
            serviceBound = true;
            // syncPlayerUi acts only when the service already plays this playlist, so a service
            // busy with another list leaves the controls as they are.
            syncPlayerUi();
            // A new activity instance has no blink running, so a track of this playlist left
            // paused gets its blinking time label back here.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // The service already has this playlist: adopt the service's instance, so the
                    // list shows the service's current index and state instead of a second copy.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // The same player type 3 is sent as the PLAYER_TYPE extra when this
                        // activity starts the service, and is set on every hand-over in this
                        // class.
                        audioService.playerType = 3;
                        audioService.setAutoPlayOnLoad(false);
                        // recyclerView is set in onCreate, before any bind can complete, so only
                        // the adapter needs a null check.
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else
                {
                    // The service has no playlist or an empty one, so it takes ours. A non-empty
                    // playlist that is a different one is not replaced here.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlayOnLoad(false);
                }
                // An explicit track from the intent wins over the generic auto-play flag. Both are
                // cleared, so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until the next bind
            // or onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService, bound in onStart while cacheServiceBound is false and
     * unbound in onStop.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;
            // The cache file names are set on every connect, before anything else in this activity
            // uses the cache service.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.prefetch("Radio76643_cache.dat");
            // Starts a sync pass at once: refreshPlaylistAdapter only starts one when the cache
            // service is already known, so a playlist that arrived before this connection is
            // checked here.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio76643.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // audioCacheService keeps its last reference; only the bound flag and cacheObserver
            // are cleared.
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };
    // Toggles the elapsed time label on and off while playback is paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {

        @Override
        public final void run()
        {
            if (timeCurrentView != null)
            {
                TextView view;
                int visibility;
                // 0 is VISIBLE and 4 is INVISIBLE. INVISIBLE keeps the label's space, so the
                // controls do not shift while it blinks; the first tick hides it.
                if (blinkVisible)
                {
                    view = timeCurrentView;
                    visibility = 0;
                } else
                {
                    view = timeCurrentView;
                    visibility = 4;
                }
                view.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Updates the seek bar and elapsed time from the service once a second. It reposts only while
     * playing, so it stops by itself after a pause or stop; a position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service reports no position; the bar still receives that value
                    // while the label shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Layout without a seek bar: only the elapsed time label is updated, and the
                // repost goes through the time label instead.
                int position = audioService.getCurrentPosition();
                if (position != -1)
                {
                    setTimeText(TimeFormatter.format(position));
                } else
                {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for an item. Example: title "Song", artist "Band", year "1999" and a
     * URL give "Song (Band, 1999) " followed by the URL, placed in listening_to. Without a title
     * only the URL is used; a null item puts an empty string into listening_to.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        // Stays empty for a null item or for an item with neither a title nor a URL.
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
                // Details go in parentheses only when artist, album or year is present; they are
                // joined with ", " in that order.
                if (hasArtist || hasAlbum || hasYear)
                {
                    // Trace: title "Song" with no artist, album "LP" and year "2001" takes the
                    // album branch and gives "Song (LP, 2001)"; with only a year it gives "Song
                    // (2001)"; with artist "Band" and album "LP" it gives "Song (Band, LP)".
                    String details = title + " (";
                    if (hasArtist)
                    {
                        String withArtist = details + artist;
                        details = hasAlbum ? withArtist + ", " + album : withArtist;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum)
                    {
                        if (hasYear)
                        {
                            details = details + year;
                        }
                    } else
                    {
                        details = details + album;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The title is never empty here, so a shareable URI is always preceded by one
                // space; without a shareable URI the text is the title with its details only.
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    text = item.uri;
                }
            }
        }
        // The text is always formatted into the listening_to string resource, so even an empty
        // text yields that resource's wording.
        return getString(R.string.listening_to, text);
    }

    /**
     * Sets a ringtone (request 1), notification sound (2) or alarm sound (3) from the playlist
     * item at index, asking for external storage write permission first. Request and index stay in
     * the pending fields until the flow ends.
     */
    private void setRingtoneOrSound(int request, int index)
    {
        // Stored before any branch, because the rationale dialog and onRequestPermissionsResult
        // read the request and index back from these fields rather than from the arguments.
        pendingPermissionRequest = request;
        pendingPermissionIndex = index;
        // Permission already granted: skip to the switch below and set the sound immediately.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The system reports that an explanation is due, so the user sees a confirm dialog
            // before the system permission prompt appears.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which)
                    {
                        switch (which)
                        {
                        // The negative button (-2) and any other button drop the pending request.
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionRequest = -1;
                            pendingPermissionIndex = -1;
                            return;

                        case DialogInterface.BUTTON_POSITIVE:
                            // Positive button (-1): request with the stored code so
                            // onRequestPermissionsResult can map it back to a sound type.
                            ActivityCompat.requestPermissions(Radio76643.this, new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            }, pendingPermissionRequest);
                            return;

                        default:
                            pendingPermissionRequest = -1;
                            pendingPermissionIndex = -1;
                            return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                    }
                });
                return;
            }
            // No explanation needed: ask the system directly, using the sound request 1 to 3 as
            // the request code that onRequestPermissionsResult switches on.
            ActivityCompat.requestPermissions(this, new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, request);
            return;
        }
        // Request codes map to ringtone types 1, 2 and 4, the values getRingtoneTypeName accepts.
        switch (request)
        {
        case 1:
            setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
            break;

        default:
            break;
        }
        // The synchronous path ends here, so the pending request is cleared at once; the
        // asynchronous paths clear it in their callbacks.
        pendingPermissionRequest = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist; maxAge is in milliseconds. The
     * answer comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge)
    {
        // Explicit component plus the LOAD action; the manager service receives the playlist file
        // name and the allowed age of the saved file.
        Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio76643.PlaylistManager.action.LOAD", null, this, Radio76643_PlaylistManager.class);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76643_playlist.json");
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Clears the pending fetch, then swaps the spinner (dialog 3) for the info dialog (dialog 2)
     * with the scroll reset to the top.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        // Cleared before posting, so a state save in between records no pending fetch and a
        // recreation does not start a second one.
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            // The handler was created with the activity, so the dialog calls run on the activity's
            // thread.
            handler.post(new Runnable() {

                @Override
                public final void run()
                {
                    // Removing dialog 3 rather than dismissing it makes the next info request
                    // create and prepare a new spinner, which starts a new fetch.
                    removeDialog(3);
                    fillStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the mode on this playlist and on the service's playlist, which may be a separate
     * object, then stores it under PLAYLIST_MODE. A toast appears only for a non-empty message;
     * menu calls pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            // Set directly on both objects because after a load or expansion the activity's
            // playlist and the service's playlist may be different instances.
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        } else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                // Stored as the enum name, so getPlaylistMode can rebuild it with valueOf and
                // loadDefaultPlaylist reuses it for the next build.
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode, stored under REPEAT_MODE; the service gets the mode through
     * its own setter.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            // The service gets the mode through its own setter, while the playlist field is set
            // directly.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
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
        {
            showToast(message);
        }
    }

    /**
     * Fills the dialog fields for a stream. Artist, album and year are always cleared, so those
     * sections stay hidden.
     */
    private void fillStreamTrackInfo(AudioItem item, StreamInfo info)
    {
        String shoutcast;
        // StreamInfo.empty() is compared by identity and stands for "no metadata"; only the item
        // title is used then.
        if (info != null && info != StreamInfo.empty())
        {
            // Platform line separator; two of them put a blank line between the station title and
            // the song title, and one ends each status line.
            String separator = System.getProperty("line.separator");
            // Example: title "Radio One" and song "Tune" give "Radio One", a blank line, then
            // "Tune". An empty song title leaves just the item title.
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
            // A nonzero status selects the online text. Each listener count and the bitrate are
            // formatted into their own string resources, one per line, with no separator after the
            // bitrate line. Example: status 1, 12 current of 10 unique, peak 40, max 100, bitrate
            // 128 gives five lines starting with the online text.
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the playlist item and shows even when the stream returned no
        // metadata.
        trackInfoDescription = item.description;
    }

    /**
     * The same listener serves both buttons and tells them apart by which, -1 for positive and -2
     * for negative; the cancel listener covers back and touch outside, so every way out of the
     * dialog is handled.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause shows only while playing and the service plays this playlist; otherwise play shows.
     * Buttons are looked up on first use; visibility 8 is GONE and 0 is VISIBLE.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // isPlayingThisPlaylist is checked as well, so a service playing another list shows the
        // play button on this screen even while it plays.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            } else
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
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False while the cache service is not bound or the path is null or empty; otherwise the path
     * is resolved through the cache service.
     */
    private boolean cacheFileExists(String path)
    {
        // The stored file name is passed through the cache service's getFilePath before the
        // existence check.
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Called by the track info callbacks (TrackInfoCallback, TrackInfoReadyTask) once a lookup
     * has ended: the finished task is dropped.
     */
    void clearTrackInfoTask()
    {
        pendingTask = null;
    }

    /**
     * Called by the track info callbacks once the fields are filled: the dialog opens at the top.
     */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Called by the track info callbacks: no lookup is pending any more, so onSaveInstanceState
     * does not record one.
     */
    void clearPendingTrackInfoItem()
    {
        pendingTrackItem = null;
    }

    /**
     * False for a null URL or for the URL whose live metadata fetch last came back empty.
     */
    private boolean isNewHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Asks the user to grant write access to system settings on the system screen. The answer
     * comes back in onActivityResult with request code 50, which resumes the stored request.
     */
    private void requestWriteSettingsPermission(int request, int index)
    {
        pendingPermissionRequest = request;
        pendingPermissionIndex = index;
        // Same button handling as the rationale dialog in setRingtoneOrSound, except that the
        // positive button opens the system settings screen instead of a permission prompt.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialoginterface, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingPermissionRequest = -1;
                    pendingPermissionIndex = -1;
                    return;

                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    // The package URI picks the app whose setting the system screen shows.
                    intent.setData(Uri.parse("package:com.dorvavia.Disco.Radio"));
                    // Request code 50 is the value onActivityResult checks for before resuming the
                    // stored request.
                    startActivityForResult(intent, 50);
                    return;

                default:
                    pendingPermissionRequest = -1;
                    pendingPermissionIndex = -1;
                    return;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialoginterface)
            {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the audio service while keeping the service's
     * place in it. Does nothing when the service or the new playlist is null.
     */
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist current = audioService.getPlaylist();
            if (current != null)
            {
                Playlist.ensureInitialized();
                // When the service's playlist does not match the one this activity held before the
                // reload, the new list is only handed over if it is the same playlist as the
                // service's. A different playlist the service is playing is left untouched.
                if (!current.isEqualTo(playlist))
                {
                    if (!current.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // Carry the service's position into the new list. The old index is kept only
                    // while it still points at the item the service reports as current. Otherwise
                    // the item is looked up in the new list, first as an item and then by URL, so
                    // a reordered or rebuilt list still lands on the same track.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 (nothing found), or one the new list does not hold, leaves
                    // the new playlist's own current index in place.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copy the live playback state so the list rows reflect what the service is doing,
                // not the default of a freshly loaded list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached whenever both the service and the new playlist are non-null and no early
            // return happened, including when the service had no playlist; the new list is then
            // handed over unchanged.
            audioService.setPlaylist(newPlaylist);
            // Same player type as every other hand-over in this class.
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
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

    /**
     * A color of -1 means take the icon color of the toolbar theme; without a toolbar theme
     * attribute the previous controlColor stays. The secondary color derives from controlColor and
     * equals it when there is no theme.
     */
    private void applyThemeColor(int color)
    {
        if (color == -1)
        {
            int themeRes = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (themeRes != 0)
            {
                // The themed context's text color becomes both the returned color and the control
                // color.
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                controlColor = color;
            }
        } else
        {
            controlColor = color;
        }
        // Starts equal to controlColor and is replaced by the theme's accent color when a toolbar
        // theme exists, with controlColor passed along to getAccentColor.
        controlSecondaryColor = controlColor;
        int themeRes = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (themeRes != 0)
        {
            controlSecondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeRes), controlColor);
        }
        // SRC_IN keeps each icon's shape and replaces its color with controlColor; the title and
        // time text views get the color directly.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(controlColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
        {
            timeView.setTextColor(controlColor);
        }
        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null)
        {
            stopView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, item not a live
     * stream, and a phone radio for ringtones (type 1). Each failure shows a long toast and stops.
     * On success SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setRingtoneFromItem(int index, int ringtoneType)
    {
        // The string equals Environment.MEDIA_MOUNTED; any other storage state ends with the
        // no-storage toast naming the sound type.
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioitem;
                if (playlist.isValidIndex(index))
                {
                    audioitem = playlist.getItem(index);
                } else
                {
                    audioitem = null;
                }
                if (audioitem != null)
                {
                    // Live streams are refused with a long toast that names the sound type, before
                    // the phone radio check.
                    if (audioitem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service receives the parcelable item, the playlist folder and the
                    // RingtoneManager type; the activity listens for RINGTONE_SET and ERROR
                    // broadcasts through setRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_ITEM", audioitem);
                    intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setTimeText(String text)
    {
        // The time label is looked up once and cached; a layout without it makes every call a
        // no-op.
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Starts the track at the given index on the service. Nothing happens unless the adapter has
     * an item at that index and the service is connected.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            // The index is set before the playlist goes to the service, so the service receives it
            // already pointing at the chosen track.
            playlist.setCurrentIndex(index);
        }
        // recyclerView is set in onCreate; the adapter is checked because it only exists after
        // refreshPlaylistAdapter has run.
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        // Without an item at the index, or without a connected service, the call ends with only
        // the playlist's current index changed.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
        {
            // The playlist is handed over on every play, so the service switches to this list even
            // if it was playing another one.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlayOnLoad(false);
            // The action comes from the service itself, and the explicit class is the running
            // service's class.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", index);
            // Started as well as bound, so playback goes on after this activity unbinds in onStop.
            startService(intent);
            // Makes syncPlayerUi read the new track's title instead of keeping the old one.
            trackTitleView = null;
            // Not bound yet: bind with BIND_AUTO_CREATE (flag 1), and onServiceConnected syncs the
            // UI once connected.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlayerUi();
        }
    }

    private void setTrackTitle(String text)
    {
        // Kept in statusText as well, so onSaveInstanceState can restore the label and the
        // receivers can compare against it.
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

    /**
     * Maps 1 to ringtone, 2 to notification sound and 4 to alarm sound; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM)
        {
            switch (ringtoneType)
            {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else
        {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Always "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays. The skeleton (id, modes, owner) is handed to
     * the manager before its service starts; the manager expands it, saves it and answers with
     * PLAYLIST_EXPANDED.
     */
    private void loadDefaultPlaylist()
    {
        Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio76643.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio76643_PlaylistManager.class);
        Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
        // The same name and id are set on the non-expandable playlist built in onCreate.
        playlistexpander.name = "Radio76643/radio_playlist_404187_432666_76643";
        playlistexpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistexpander.shuffleMode = getPlaylistMode();
        playlistexpander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name serves as the playlist id, so every build of this screen's playlist
        // carries the same id.
        playlistexpander.id = getClass().getName();
        // Static hand-off: the skeleton must be in place before the EXPAND intent starts the
        // manager, since the intent carries only resource ids and options.
        Radio76643_PlaylistManager.setCurrentPlaylist(playlistexpander.build());
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio76643_track_files);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio76643_track_titles);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio76643_track_descriptions);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio76643_track_types);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76643_playlist.json");
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh spinner runs until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING
        // status stops it.
        startRefreshProgress();
    }

    /**
     * Binds the current playlist to the list, restores the saved scroll position and runs any
     * pending auto-play.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        // The adapter is built once; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null)
        {
            // this is passed as context, item click listener and context menu listener, together
            // with the row layout for this screen.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio76643));
        } else
        {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // Mode 0 is MODE_PRIVATE; getPreferences uses a file private to this activity, separate
        // from the file of getAudioPreferences.
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null)
        {
            // listIndex is the first fully visible row stored by savePlaylistState, 0 when nothing
            // was stored.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // A new playlist needs its cache states checked; when the cache service is not connected
        // yet, its connection starts the pass instead.
        if (audioCacheService != null)
        {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }

        // Example: autoPlayTrack 2 with the service stopped plays track 2; the same request while
        // the service plays any list does not start playback, yet autoPlayTrack still drops to -1.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play only when the service is stopped, or paused on a different playlist. A
                // paused track of this playlist, or anything playing, is not interrupted.
                if (audioService.isStopped() || audioService.isPaused() && !same)
                {
                    playTrack(autoPlayTrack);
                }
                // The requested track is used up even when playback was not started.
                autoPlayTrack = -1;
            } else
            {
                if (!autoPlayPending)
                {
                    return;
                }
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same)
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPreferences()
    {
        // One private file holds PLAYLIST_MODE and REPEAT_MODE for the audio screens, separate
        // from the per-activity preferences that hold scroll and player state.
        return getSharedPreferences("com.dorvavia.Disco.Radio.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        // Lookup order: stored PLAYLIST_MODE, then the playlist's mode, then the service's, then
        // SEQUENTIAL. Example: nothing stored, no playlist and no service gives SEQUENTIAL;
        // nothing stored with a playlist in SHUFFLE gives SHUFFLE.
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAudioPreferences();
        String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null)
        {
            // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
            // name.
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the scroll row, player state and current index in this activity's own preferences;
     * nothing is stored before the layout manager exists.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            // Only fully visible rows count, so a partly scrolled top row is skipped and the next
            // row is stored.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 when no row is fully visible, for example with an empty list; stored as 0.
            if (firstVisible == -1)
            {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    // listIndex is the row refreshPlaylistAdapter scrolls back to after a reload
                    // or refresh.
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously before the method returns, which matters because
                    // it runs from onPause.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Gate for most UI updates; false if the service, the playlist or the service's playlist is
     * missing.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The blinker can stop in its hidden phase, so the label is made visible again.
     */
    private void stopBlinking()
    {
        if (blinkController != null && timeCurrentView != null)
        {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * From API 23 writing system settings needs a separate user grant; earlier versions count as
     * always allowed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * PHONE_TYPE_NONE (0) means no phone radio; a missing TelephonyManager counts as having one.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonymanager == null || telephonymanager.getPhoneType() != 0;
    }

    /**
     * progressActive means "start the spinner once the refresh menu item exists". With the item
     * present the spinner starts now and the flag is cleared; without it onCreateOptionsMenu
     * starts it later. The flag survives recreation as StartProgressWhenActionReady.
     */
    private void startRefreshProgress()
    {
        boolean pending;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else
        {
            pending = true;
        }
        progressActive = pending;
    }

    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        // Used when the service reports Stopped: the bar and the label both return to zero.
        setTimeText("0:00");
    }

    private void stopRefreshProgress()
    {
        // Collapsing the action view ends the spinner; progressActive is cleared even without a
        // menu item, so onCreateOptionsMenu does not start it again.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    /**
     * Brings the title, elapsed time and play/pause buttons in line with the service. Does nothing
     * unless the service is playing from this activity's playlist, so another playlist's track is
     * never shown here.
     */
    private void syncPlayerUi()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                // The title is only fetched while no title view is cached, and setTrackTitle
                // caches it. Callers that need a fresh title null trackTitleView first, as
                // playTrack and onStop do.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // The once-a-second updater is started only while playing; it reposts itself until
                // playback stops.
                if (audioService.isPlaying() && timeCurrentView != null)
                {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else
            {
                setTimeText("0:00");
            }
            // The buttons follow the service's playing state even when it has no track.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the current playlist to the manager and asks it to write the JSON file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio76643.PlaylistManager.action.SAVE", null, this, Radio76643_PlaylistManager.class);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76643_playlist.json");
        // Static hand-off before startService, the same order loadDefaultPlaylist uses.
        Radio76643_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        if (blinkController != null)
        {
            blinkController.start();
        }
    }

    @Override
    public final void onItemClick(int i)
    {
        // A negative position carries no track and is ignored.
        if (i < 0)
        {
            return;
        }
        playTrack(i);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextmenu, int i)
    {
        // Each menu item carries the playlist index as its item id and the action as its group id
        // (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info), which onContextItemSelected
        // splits apart again.
        if (playlist != null && playlist.isValidIndex(i))
        {
            AudioItem audioitem = playlist.getItem(i);
            if (audioitem != null)
            {
                contextmenu.setHeaderTitle(audioitem.title);
                // Track info is offered only for an existing item; a missing one gets the generic
                // header instead.
                contextmenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else
            {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtones also need a phone radio, the same check setRingtoneFromItem repeats before
            // starting the service.
            if (ringtoneAllowed && hasPhoneService())
            {
                contextmenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                contextmenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                contextmenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                contextmenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio76643_activity_title);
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
        // The parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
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

    /**
     * Code 50 is the return from the write settings screen. If access was granted, the stored
     * request resumes and still goes through the storage permission check; otherwise it is
     * dropped.
     */
    @Override
    protected void onActivityResult(int i, int j, Intent intent)
    {
        if (i == 50)
        {
            // The result code is not used; the grant is read again from the system, so returning
            // without granting drops the request.
            if (canWriteSettings())
            {
                // Both stored fields must still be set; a request cleared in the meantime does
                // nothing.
                if (pendingPermissionRequest != -1 && pendingPermissionIndex != -1)
                {
                    setRingtoneOrSound(pendingPermissionRequest, pendingPermissionIndex);
                }
            } else
            {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        }
        // super is called for every request code, including 50.
        super.onActivityResult(i, j, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                // Play does nothing until the service is connected.
                if (audioService != null)
                {
                    // The playlist goes to the service on every play, as in playTrack, so the
                    // current index below refers to this list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays from the playlist's current index, or 0 without a playlist.
                    intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    // PLAYER_TYPE 3 matches the playerType set on the service.
                    intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    // Pause and stop are sent as start commands carrying the service's own
                    // actions, so they reach the service whether or not it is bound.
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else
            {
                if (id == R.id.prev)
                {
                    // While the service plays this playlist, previous and next go to the service.
                    // Otherwise only the list's own cursor moves and the rows are redrawn.
                    if (isPlayingThisPlaylist())
                    {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null)
                    {
                        // Moves only the list's own current index; nothing starts playing.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next)
                {
                    if (isPlayingThisPlaylist())
                    {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null)
                    {
                        // Advances the list's cursor with AdvanceReason.MANUAL; nothing starts
                        // playing.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle)
                {
                    // Toggles on the stored mode: SEQUENTIAL switches to SHUFFLE, any other mode
                    // switches to SEQUENTIAL, each with its toast.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat)
                {
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
                    // mode counts as OFF, so the first tap then sets ONE_TRACK.
                    Playlist.RepeatMode repeatmode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatmode)
                    {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;

                    default:
                        return;
                    }
                }
            }
        }
    }

    /**
     * Menu item ids are playlist indexes and group ids pick the action. An id of -1 carries no
     * index and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        int itemId = menuitem.getItemId();
        if (itemId != -1)
        {
            int groupId = menuitem.getGroupId();
            // Group 6 (track info) is handled at the end: it shows the progress dialog, whose
            // onPrepareDialog starts the metadata fetch.
            if (groupId != 6)
            {
                Intent intent = null;
                // A "break groups" leaves both switches and returns true without the analytics
                // calls. A plain break inside the inner switch runs those calls first and then
                // returns true.
                groups:
                switch (groupId)
                {
                case 1:
                    if (ringtoneAllowed)
                    {
                        // Setting a sound needs write access to system settings first. Without it
                        // the user is sent to grant it, and onActivityResult resumes the stored
                        // request.
                        if (canWriteSettings())
                        {
                            setRingtoneOrSound(1, itemId);
                            return true;
                        }
                        requestWriteSettingsPermission(1, itemId);
                        return true;
                    }
                    break;

                case 2:
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneOrSound(2, itemId);
                            return true;
                        }
                        requestWriteSettingsPermission(2, itemId);
                        return true;
                    }
                    break;

                case 3:
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneOrSound(3, itemId);
                            return true;
                        }
                        requestWriteSettingsPermission(3, itemId);
                        return true;
                    }
                    break;

                case 4:
                    if (shareAllowed)
                    {
                        if (playlist != null)
                        {
                            AudioItem audioitem = playlist.getItem(itemId);
                            if (audioitem != null)
                            {
                                String s = buildNowPlayingText(audioitem);
                                // An empty text falls back to the station name for the current
                                // theme.
                                String text = s.length() == 0 ? getString(R.string.listening_to, StationNames.getName(this, themeId)) : s;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            } else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;

                default:
                    switch (groupId)
                    {
                    case 11:
                        if (playlist != null)
                        {
                            AudioItem audioitem = playlist.getItem(itemId);
                            if (audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream())
                            {
                                // PendingIntent matching ignores extras and getService with flag 0
                                // returns an existing match. A fresh request code per intent keeps
                                // this track's index, title and load intent from being merged into
                                // an earlier request.
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioitem.title;
                                // The play intent names AudioService directly and carries what is
                                // needed to restore the list later: index, player type, playlist
                                // id, manager preferences prefix, title and a load intent.
                                Intent playIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null)
                                {
                                    playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio76643_PlaylistManager.getPreferencesName());
                                if (title != null && !title.isEmpty())
                                {
                                    playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TITLE", title);
                                }
                                Intent loadIntent = Radio76643_PlaylistManager.createLoadIntent(this, "Radio76643_playlist.json");
                                // The load intent gets its own fresh request code, so it stays a
                                // PendingIntent separate from the play one.
                                playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent pendingintent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (pendingintent != null)
                                {
                                    // A bound cache service is called directly. Otherwise the
                                    // DOWNLOAD action starts it, with the same PendingIntent to
                                    // fire once the download is done.
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.download(audioitem.uri, false, true, pendingintent);
                                        break;
                                    }
                                    Intent downloadIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioitem.uri);
                                    downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT", pendingintent);
                                    startService(downloadIntent);
                                    break;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break groups;

                    // Queues a download without auto-play. Live streams and items that cannot be
                    // cached are ignored.
                    case 12:
                        if (playlist != null)
                        {
                            AudioItem audioitem = playlist.getItem(itemId);
                            if (audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream())
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.enqueueDownload(audioitem.uri);
                                    return true;
                                }
                                Intent downloadIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioitem.uri);
                                downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                                return true;
                            }
                        }
                        break groups;

                    case 13:
                        // Cancelling needs the bound cache service. When it is not bound nothing
                        // is cancelled, yet the item still counts as handled.
                        if (playlist != null && audioCacheService != null)
                        {
                            AudioItem audioitem = playlist.getItem(itemId);
                            if (audioitem != null)
                            {
                                audioCacheService.cancelDownload(audioitem.uri);
                                return true;
                            }
                        }
                        break groups;

                    // Groups 14 and 15 both play the track.
                    case 14:
                    case 15:
                        // Plays through the same path as a tap on the row, then the analytics
                        // calls run.
                        playTrack(itemId);
                        break;

                    case 16:
                        // Pause and stop act only while the service plays this playlist and the
                        // index is playable, so they never touch another playlist's playback.
                        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlayOnLoad(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        break groups;

                    case 17:
                        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlayOnLoad(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        break groups;

                    case 18:
                        if (audioService != null && playlist != null)
                        {
                            // Restart from zero. The service position is reset only while it plays
                            // this playlist; the cached progress is zeroed whenever the cache
                            // service is bound. Rows are redrawn only if one of these happened.
                            boolean reset = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                            {
                                audioService.playerType = 3;
                                audioService.setAutoPlayOnLoad(false);
                                audioService.replay();
                                if (audioCacheService != null)
                                {
                                    audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                                }
                                reset = true;
                            } else if (audioCacheService != null)
                            {
                                audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                                reset = true;
                            }
                            if (reset)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break groups;

                    case 19:
                        if (playlist != null)
                        {
                            // Deletes the cached file, through the bound service or by starting it
                            // with the DELETE action.
                            AudioItem audioitem = playlist.getItem(itemId);
                            if (audioitem != null)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.deleteItem(audioitem.uri);
                                    return true;
                                }
                                Intent deleteIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioitem.uri);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                        break groups;

                    default:
                        // Groups this screen does not know go to the superclass.
                        return super.onContextItemSelected(menuitem);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
            } else if (playlist != null)
            {
                AudioItem audioitem = playlist.getItem(itemId);
                if (audioitem != null)
                {
                    audioitem.type.isLiveStream();
                    // Remembered so that preparing dialog 3 knows which item to fetch. It is saved
                    // across recreation as GettingTrackInfo.
                    pendingTrackItem = audioitem;
                    // showDialog reuses the managed dialog if it exists, and onPrepareDialog runs
                    // on every show, so each request starts a new fetch for pendingTrackItem.
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuitem);
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // Needed before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio76643_activity_title);
        ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
        if (viewstub != null)
        {
            // The stub is replaced by the radio_controls layout before any control view is looked
            // up below.
            viewstub.setLayoutResource(R.layout.radio_controls);
            // -1 (NO_ID) keeps the inflated layout's own id.
            viewstub.setInflatedId(-1);
            if (viewstub.inflate() == null)
            {
                viewstub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            // Pause and stop also route through onClick, which chooses the action by view id.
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
        // Tells RecyclerView that adapter changes do not change its own size, so content updates
        // need no new layout of the view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 means the theme id is not resolved yet.
        if (themeId == -1)
        {
            themeId = StationNames.getDefaultIndex(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null)
        {
            // A saved pending item means a fetch was running. Like a showing dialog, it makes the
            // playlist load below pass a max age of 0.
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            // 0 when the key was not written, as when the dialog was not showing at save time.
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
            {
                // The title label is restored before any service connects.
                setTrackTitle(statusText);
            }
            // A spinner that was running before recreation starts again once the menu is built.
            progressActive = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
        {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // Only a fresh start reads the intent, so recreation does not replay the requested track.
        if (intent != null && bundle == null)
        {
            // -1 when the launching intent names no track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is already loading or expanding, no new request is made; the result
        // arrives through the receiver registered in onStart.
        if (!Radio76643_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio76643_track_types, R.array.Radio76643_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 86400000 ms is 24 hours (24 × 60 × 60 × 1000); 0 is passed while a track info
                // dialog is showing or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else
            {
                // Not expandable: the playlist is built at once from the resource arrays and
                // shown.
                Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
                playlistexpander.name = "Radio76643/radio_playlist_404187_432666_76643";
                Playlist.PlaylistExpander builder = playlistexpander.fromResources(this, R.array.Radio76643_track_files, R.array.Radio76643_track_titles, R.array.Radio76643_track_descriptions, R.array.Radio76643_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                // Built synchronously, so the list shows at once and refreshPlaylistAdapter can
                // play a requested track as soon as the service is connected.
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else
        {
            if (bundle == null)
            {
                // On a fresh start both flags are computed here; on recreation they came from the
                // bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio76643_track_types, R.array.Radio76643_track_files);
            }
            // An expansion already in progress gets its spinner back.
            if (Radio76643_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys control playback volume.
        setVolumeControlStream(3);
        // The content ad is loaded into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
        // -1 takes the control color from the toolbar theme until onToolbarSwatchReady supplies
        // one.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int i)
    {
        switch (i)
        {
        case 2:
            // onCreateDialog runs once per id until removeDialog, so this view lives as long as
            // the managed dialog; onPrepareDialog fills it on each show.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialoginterface, int which)
                {
                    // Either way of closing clears showingTrackInfo, so the dialog is not reopened
                    // after recreation.
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    showingTrackInfo = false;
                }
            }).create();

        case 3:
            // Indeterminate spinner shown while pendingTask runs; showTrackInfo and
            // TrackInfoCallback remove it with removeDialog(3), and its cancel listener removes it
            // while a fetch is pending.
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    // Cancelling the spinner cancels the fetch, and removeDialog drops the dialog
                    // so the next request builds and prepares a new one.
                    if (pendingTask != null)
                    {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                }
            });
            return dialog;

        default:
            return super.onCreateDialog(i);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.radio_list_options_menu, menu);
        // When shareVisible is set the share action is pinned to the toolbar with its icon;
        // otherwise the item is removed from the menu.
        if (shareVisible)
        {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null)
            {
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuitem != null)
                {
                    menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists. A spinner asked for before the
        // menu existed starts now.
        if (needRefreshAction)
        {
            // This is the item startRefreshProgress and stopRefreshProgress expand and collapse.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive)
            {
                startRefreshProgress();
            }
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The ad is requested again into the same layout after the delayed load.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Cancels a running track info fetch, so it does not complete against a destroyed
        // activity.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        // Dropped together with the pending fetch; null checks throughout this class then skip the
        // service.
        audioService = null;
        if (blinkController != null)
        {
            blinkController.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean handled;
        switch (menuitem.getItemId())
        {
        case R.id.goto_current_track:
            // This screen always answers with the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            // The scroll row is stored first; the rebuilt list restores it in
            // refreshPlaylistAdapter.
            savePlaylistState();
            loadDefaultPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                // Menu repeat choices pass a null message, so no toast appears.
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.share:
            // The text is the service's current title, unless it is the no_track placeholder, plus
            // its URL. Without a current service track the playlist's current item is used; an
            // empty text falls back to the station name.
            String s = "";
            if (audioService != null && audioService.hasTrack())
            {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                {
                    s = getString(R.string.listening_to, title);
                }
                AudioItem audioitem = audioService.getCurrentItem();
                if (audioitem != null && audioitem.hasShareableUri())
                {
                    if (s.length() > 0)
                    {
                        s = s + " ";
                    }
                    s = s + audioitem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                s = buildNowPlayingText(playlist.getCurrentItem());
            }
            // Example: no service track and no current item leave s empty, so listening_to is
            // filled with the station name for themeId.
            String text = s.length() == 0 ? getString(R.string.listening_to, StationNames.getName(this, themeId)) : s;
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", text);
            startActivity(intent);
            handled = true;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.stop:
            // Stop is sent only with a connected service, yet the item counts as handled either
            // way.
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        // Unhandled items go to the superclass, whose answer becomes the result.
        if (!handled)
        {
            if (super.onOptionsItemSelected(menuitem))
            {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saved on every pause, so a reload or refresh can scroll back to the same row.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int i, Dialog dialog)
    {
        super.onPrepareDialog(i, dialog);
        // Fills the track info dialog from the trackInfo fields. Each section's heading, divider
        // line and text are shown together, or all set GONE (8) when the value is null or empty.
        if (i == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textview = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textview != null)
                {
                    // An empty title shows the track_has_no_title text; unlike the other sections,
                    // the title is never hidden.
                    textview.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                // Album and year follow the same show-or-hide pattern as the artist section.
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
                } else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
                } else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                // For streams this holds the status and listener lines built by
                // fillStreamTrackInfo; for files TrackInfoCallback sets it empty, which hides it.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
                } else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the dialog is laid out; scrolling
                            // earlier would leave the view at the top. Restores the position kept
                            // in onSaveInstanceState.
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
                return;
            }
        } else if (i == 3)
        {
            // Dialog 3 is the "getting track info" spinner. Preparing it starts the fetch for
            // pendingTrackItem, and showTrackInfo later swaps it for dialog 2.
            final AudioItem item = pendingTrackItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A live stream whose URL already failed once skips the network fetch and
                    // shows the item with empty stream info.
                    if (isNewHtml(item.uri))
                    {
                        pendingTrackItem = item;
                        // AudioItemListener receives the stream result for this item.
                        StreamInfoTask.ResultListener streamListener = new AudioItemListener(this, item);
                        StreamInfoTask metadatafetchtask = new StreamInfoTask(streamListener);
                        // Kept so that cancelling the spinner or onDestroy can cancel the fetch.
                        pendingTask = metadatafetchtask;
                        metadatafetchtask.execute(new String[] {
                            item.uri
                        });
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                pendingTrackItem = item;
                // One callback serves both the asset reader and the URL reader; it fills the
                // fields and shows dialog 2.
                TrackInfoCallback fileListener = new TrackInfoCallback(this, item);
                // A bundled asset is opened through the AssetManager, prefixed with the playlist
                // folder when one is set. Example: folder "audio" and url "a.mp3" open
                // "audio/a.mp3".
                if (item.isAsset())
                {
                    // MetadataLoader reads the tags from the asset's file descriptor.
                    MetadataLoader metadataloader = new MetadataLoader(fileListener);
                    pendingTask = metadataloader;
                    try
                    {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        metadataloader.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(path)
                        });
                        return;
                    }
                    catch (IOException ioexception)
                    {
                        // If the asset cannot be opened, the dialog still ends: empty info is
                        // posted, so it runs after this preparation has returned.
                        ioexception.printStackTrace();
                        pendingTask = null;
                        pendingTrackItem = null;
                        if (handler != null)
                        {
                            handler.post(new TrackInfoReadyTask(this, item));
                        }
                        return;
                    }
                }
                // Any other item that is not a live stream is read by its URL.
                FileInfoTask fileinfotask = new FileInfoTask(fileListener);
                pendingTask = fileinfotask;
                fileinfotask.execute(new String[] {
                    item.uri
                });
                return;
            }
            // No item to fetch: close the spinner and report that the item could not be found.
            if (handler != null)
            {
                handler.post(new TrackInfoErrorTask(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setRingtoneOrSound. An empty result array, as for an
     * interrupted request, counts as denied. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int i, String[] as, int[] ai)
    {
        switch (i)
        {
        case 1:
            if (ai.length > 0 && ai[0] == PackageManager.PERMISSION_GRANTED)
            {
                // The result carries no playlist index, so the one stored by setRingtoneOrSound is
                // used.
                setRingtoneFromItem(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (ai.length > 0 && ai[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtoneFromItem(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (ai.length > 0 && ai[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtoneFromItem(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(i, as, ai);
            break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists reload here: an EXPANDED status rebuilds from resources, SAVED
        // reloads the file with a 24-hour max age.
        if (playlistExpandable)
        {
            AdManager.refresh();
            // The manager's stored status chooses between rebuilding and reloading; any other
            // status leaves the playlist as it is.
            PlaylistStatus playliststatus = Radio76643_PlaylistManager.readStatus(this);
            if (playliststatus == PlaylistStatus.EXPANDED)
            {
                loadDefaultPlaylist();
                return;
            }
            if (playliststatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set while the activity is torn down for a configuration change; cleared again in the
        // next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null)
        {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // Written even when null, so onCreate restores exactly the value known at save time.
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise it is not
        // written and restores as 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressActive);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding stops a second bind while one is pending; both flags are reset in onStop.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // The START action and PLAYER_TYPE 3 travel with the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.dorvavia.Disco.Radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the audio cache service; its connection then syncs the cache states.
        if (!cacheServiceBound)
        {
            // Its connection sets the cache file names and starts a sync pass.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            // Receivers go through LocalBroadcastManager, so only broadcasts from inside this app
            // arrive; each is unregistered in onStop.
            IntentFilter intentfilter = new IntentFilter("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.dorvavia.Disco.Radio.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.dorvavia.Disco.Radio.Radio76643.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dorvavia.Disco.Radio.Radio76643.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dorvavia.Disco.Radio.Radio76643.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dorvavia.Disco.Radio.Radio76643.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dorvavia.Disco.Radio.Radio76643.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        // Covers a service that was still bound from an earlier start.
        syncPlayerUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Saved unless the manager is already saving or expanding, so two writes of the same file
        // do not overlap.
        if (playlistExpandable && !Radio76643_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            // The pass is cancelled before the cache service is unbound, and its onPostExecute
            // then skips the redraw.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound)
        {
            // Unbinds only while bound; both flags are reset so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropped so they are looked up again. A null trackTitleView also makes the next
        // syncPlayerUi refresh the title.
        trackTitleView = null;
        seekBar = null;
        // The spinner is collapsed and progressActive cleared.
        stopRefreshProgress();
    }

    /**
     * i is the toolbar color, -1 for none. j goes to applyThemeColor, where -1 means take the
     * color from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int i, int j)
    {
        if (i != -1)
        {
            toolbarColor = i;
            LinearLayout linearlayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearlayout != null)
            {
                linearlayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(j);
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.dorvavia.Disco.Radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED both replace the playlist, PLAYLIST_NOT_LOADED
            // triggers an expansion, and PLAYLIST_SAVED needs nothing.
            boolean loaded = "com.dorvavia.Disco.Radio.Radio76643.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = false;
            if (loaded)
            {
                // Decided before the playlist field is replaced below, because the test compares
                // the service's playlist with the one this activity showed until now. Done
                // afterwards, it would compare against the new list.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    updateService = true;
                }
                // A loaded playlist keeps the repeat mode of the playlist it replaces (off when
                // there is none); shuffle comes from getPlaylistMode, not from the loaded file.
                Playlist.RepeatMode repeatmode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shufflemode = getPlaylistMode();
                // The manager hands its result over through a static field; null leaves the
                // current playlist in place.
                Playlist loadedPlaylist = Radio76643_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    // updateServicePlaylist runs first and may already hand the list over; the
                    // check made above then sets it on the service again.
                    updateServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // Saved right after a load. The expanded branch below does not save, because
                    // loadDefaultPlaylist already asks the manager to save after expanding.
                    savePlaylist();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerUi();
                    // A paused track of this playlist gets the blinking time label again after the
                    // list is replaced.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.dorvavia.Disco.Radio.Radio76643.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so rebuild it from the bundled resource
                // arrays; the result comes back as PLAYLIST_EXPANDED.
                loadDefaultPlaylist();
                return;
            }
            if ("com.dorvavia.Disco.Radio.Radio76643.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    updateService = true;
                }
                // Same repeat and shuffle rule as for a loaded playlist.
                Playlist.RepeatMode repeatmode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shufflemode = getPlaylistMode();
                Playlist loadedPlaylist = Radio76643_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Ends the refresh spinner started by loadDefaultPlaylist, whether or not a
                // playlist came back.
                stopRefreshProgress();
                return;
            }
            if (!"com.dorvavia.Disco.Radio.Radio76643.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dorvavia.Disco.Radio.Radio76643.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR broadcasts carrying a STATUS name reach the switch.
                String status = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for an unknown name,
                    // so the STATUS extra must hold the name of an enum constant.
                    PlaylistStatus playliststatus = PlaylistStatus.valueOf(status);
                    switch (playliststatus)
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    // Only an expansion failure stops the spinner; load and save errors leave the
                    // UI as it is.
                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        return;

                    default:
                        return;
                    }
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

    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every broadcast is ignored while the service plays another playlist.
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            if ("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.STATE");
                intent.getIntExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                case Preparing:
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Preparing already shows the pause button and ends the blink, so the controls
                    // look active while the track loads.
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;

                case Stopped:
                    // Stopped zeros the seek bar and time and shows the play button.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // A stop clears the title, unless it already shows the no_track placeholder.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;

                case Playing:
                    // Playing re-syncs title and time and restarts the once-a-second updater
                    // before the buttons are set.
                    syncPlayerUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    // Paused keeps the last position and starts the blink.
                    startBlinking();
                    break;

                default:
                    break;
                }
                // Rows are redrawn after every state change so their play indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // 0 when the extra is missing.
                    int position = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0)
                {
                    // Text arriving while stopped blanks the title instead, unless the placeholder
                    // is already shown.
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                } else
                {
                    // A null or empty text shows the no_track placeholder.
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            if (!"com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dorvavia.Disco.Radio.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE");
                // The error message replaces the title; a null message leaves it as is.
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before the task runs; the pass reads the playlist and both services
         * through it.
         */
        Radio76643 activity;

        /**
         * Runs on a background thread and returns a Boolean that onPostExecute receives on the
         * main thread.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Both references are read once, so the whole pass works on the same playlist and
            // service even if the fields are replaced meanwhile.
            Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // Download permission is sampled once for the whole pass.
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (audioService != null)
                {
                    boolean playingThis = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // isCurrent only counts together with playingThis below, so rows of this
                    // playlist are never treated as current while another playlist plays.
                    AudioItem currentItem = playingThis ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    // Checked for every item, so a cancel from onStop ends the pass early.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioitem = currentPlaylist.getItem(i);
                        if (audioitem != null)
                        {
                            String url = audioitem.uri;
                            boolean isCurrent = audioitem.isSameAs(currentItem);
                            // Only items the cache service knows get the file and queue checks;
                            // any item can still be marked as the current track below.
                            if (activity.audioCacheService.contains(url))
                            {
                                CacheItem cacheitem = activity.audioCacheService.getItem(url);
                                if (cacheitem.cached)
                                {
                                    // A downloaded flag whose file is gone is cleared.
                                    if (!activity.cacheFileExists(cacheitem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheitem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // The state says DOWNLOADED but the flag is unset: set the
                                    // flag if the file is there, otherwise reset the state to
                                    // NONE.
                                    if (activity.cacheFileExists(cacheitem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheitem.state;
                                // Queued items are queued again only while downloads are allowed
                                // and the item can be cached and is not a live stream.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioitem.isDownloadable() && !audioitem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.enqueueDownload(audioitem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent))
                                {
                                    // A row marked playing or streaming that is not the service's
                                    // current track is set to STOPPED.
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's row mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. When stopped it is left as is.
                            if (playingThis && isCurrent)
                            {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else
                                    {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else
                                {
                                    if (!audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else
                {
                    // Without the audio service only the file checks run; play states are left
                    // unchanged.
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioitem = currentPlaylist.getItem(i);
                        if (audioitem != null)
                        {
                            String url = audioitem.uri;
                            if (activity.audioCacheService.contains(url))
                            {
                                CacheItem cacheitem = activity.audioCacheService.getItem(url);
                                if (cacheitem.cached)
                                {
                                    if (activity.cacheFileExists(cacheitem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else
                                {
                                    if (cacheitem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (activity.cacheFileExists(cacheitem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (currentPlaylist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            // True tells onPostExecute to redraw the list.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The raw AsyncTask passes the result as Object, so it is cast back to the Boolean
            // built in doInBackground.
            Boolean changed = (Boolean)result;
            // A cancelled pass, or one that changed nothing, leaves the list as it is.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Fills the track info fields from a file's or asset's tags and shows dialog 2. It shares its
     * name with the TrackInfoCallback interface that it implements.
     */
    static final class TrackInfoCallback implements com.dorvavia.Disco.Radio.TrackInfoCallback
    {
        final AudioItem item;
        final Radio76643 owner;

        /**
         * Holds the activity and the item whose info is being read; both stay fixed for the
         * callback's single use.
         */
        TrackInfoCallback(Radio76643 musicZoneRadio, AudioItem audioItem)
        {
            this.owner = musicZoneRadio;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // The spinner is removed first, then the finished task reference is dropped.
            owner.removeDialog(3);
            owner.clearTrackInfoTask();

            // The title always comes from the playlist item, not from the file's tags.
            owner.trackInfoTitle = item.title;

            if (trackInfo != null)
            {
                // A null result blanks artist, album and year, which hides those sections.
                owner.trackInfoArtist = trackInfo.artist;
                owner.trackInfoAlbum = trackInfo.album;
                owner.trackInfoYear = trackInfo.year;
            }
            else
            {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }

            // Files have no stream status, so that section is hidden.
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;

            // The dialog is shown last, once every field is set.
            owner.resetTrackInfoScroll();

            owner.showingTrackInfo = true;

            // Cleared just before showing, so a state save records the dialog rather than a
            // pending fetch.
            owner.clearPendingTrackInfoItem();
            owner.showDialog(2);
        }
    }
}
