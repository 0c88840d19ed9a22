/*
 * Lists one station's tracks and live streams, drives playback through a bound AudioService and
 * mirrors the service's state on a small control pane. onCreate either builds the playlist from
 * resource arrays or asks Radio76641_PlaylistManager to load or expand it. The manager replies
 * with local broadcasts, and PlaylistManagerReceiver turns each reply into a new playlist, a
 * rebound adapter and a hand-over to the service. onStart binds the playback and cache services
 * and registers three receivers; onStop saves, unbinds and unregisters, so service and broadcast
 * state exists only between those two calls. Row context menus set sounds through a permission
 * chain, share, manage cached downloads or load metadata into managed dialogs 2 and 3. The
 * playlist, the two service references and the pending-request fields are shared by all these
 * paths and by CacheSyncTask, which reconciles cache records off the UI thread.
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

public class Radio76641 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * Managed dialog ids passed to showDialog and switched on in onCreateDialog and
     * onPrepareDialog: 2 is the track info sheet and 3 the indeterminate progress dialog shown
     * while metadata loads. They reuse the values of the request codes below, but dialog ids and
     * request codes are separate id spaces and never meet.
     */
    private static final int DLG_TRACK_INFO_STREAM = 2;
    private static final int DLG_PROGRESS_INFO_FILE = 3;
    /**
     * Codes 1 to 3 serve twice: as the pendingRequestType that setSoundWithPermission switches on,
     * and as the runtime permission request code. That lets onRequestPermissionsResult tell which
     * sound kind a storage grant was for.
     */
    private static final int REQUEST_CODE_SET_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_CODE_SET_ALARM_PERMISSION = 3;
    /**
     * Activity result code for the system write-settings screen opened by
     * requestWriteSettingsPermission; onActivityResult matches it and resumes the pending sound
     * request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. onCreate passes it as the maximum age of the saved
     * playlist file, and onRestart passes the same product written out.
     */
    private static final long MILLIS_IN_A_DAY = 86400000L;

    private static boolean defaultEnabled = true;
    // Checks whether the parent activity is reachable
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means not yet loaded. onCreate fills it from StationNames.
     */
    int defaultColor = -1;
    // True if we're showing the Track Info dialog
    boolean showingTrackInfo;
    /* Track Info dialog values */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    /**
     * Vertical offset of the track info scroll view. onSaveInstanceState captures it,
     * onPrepareDialog scrolls back to it after layout, and each newly loaded track resets it to 0.
     */
    int trackInfoScrollY;
    // A track for which we need to show info
    AudioItem pendingTrack;
    /* Metadata related objects */
    TrackInfoTask loadTask;
    /**
     * Written by StreamInfoCallback.onError and read by hasNewHtml. Marked volatile so that a
     * write made on another thread is visible to readers. Kept across recreation under the key
     * LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Last background color from onToolbarSwatchReady that was not -1; the control pane is painted
     * with it.
     */
    private int toolbarColor;
    // Set to true if the playlist can be expanded
    private boolean playlistExpandable;
    // We set this to true in certain cases where we want the service
    // to reset to the beginning when it starts.
    private boolean startFromBeginning;
    // Indicates we are retaining a playlist only for config change
    private boolean retainingConfig;
    /* Current Playback State */
    private String statusText;
    /**
     * Taken from the binder in playerConnection. It is null until the service is bound and is
     * reset in onDestroy, which is why nearly every use checks it first.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection. CacheSyncTask and the download actions call it directly, and several
     * actions fall back to intents for AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSession cacheListener;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created in onCreate. The three receivers are registered on it in onStart and removed in
     * onStop, so they only hear playback and playlist broadcasts while the activity is started.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The most recently started cache reconciliation, cancelled in onStop. Both cacheConnection
     * and setupAdapter start one, so whichever of the cache binding and the playlist arrives
     * second runs the sync with both present.
     */
    private CacheSyncTask cacheTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * This screen's copy of the station list. It can be swapped for the service's own instance
     * when both are the same playlist, or for a list the manager delivered after a load or
     * expansion. The adapter is pointed at each replacement.
     */
    private Playlist playlist;
    /**
     * Looked up only in the Stopped branch of AudioServiceReceiver and cleared in onStop. The
     * position code writes progress to it when present and otherwise updates only the time text.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * A sound request waiting on a permission: the type is one of the codes 1 to 3 and the item id
     * is a playlist position, and both are -1 when nothing is pending. They outlive the
     * asynchronous permission dialogs and are reset on refusal, cancel or completion.
     */
    private int pendingRequestType = -1;
    private int pendingItemId = -1;
    /**
     * Read from PodcastPreferences in onStart. The service itself is given player type 3 by every
     * assignment in this class, independent of this field.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so successive messages replace the shown text instead of
     * creating new toasts.
     */
    private Toast toast = null;
    /**
     * Starting colors, kept only until applyTheme resolves real ones from the toolbar theme or
     * from onToolbarSwatchReady.
     */
    private int themeColor = 0xdfffffff;
    private int themeTint = 0xdfffffff;
    // True while bound to the playback service
    private boolean serviceBound = false;
    // True once binding to the playback service has been requested
    private boolean serviceStarting = false;
    /**
     * Gates for the context menu entries. onCreateItemContextMenu adds an entry only when its flag
     * is set, and onContextItemSelected checks the flag again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the menu.
     */
    private boolean shareMenuVisible = true;
    // For the "blink" timer
    private boolean blinkVisible = false;
    // Posts track info updates to the UI thread
    private final Handler handler = new Handler();
    // Display rotation when the activity was created
    private int rotation = -1;
    // When non-negative start playback to this track as soon as the playlist is loaded
    private int autoPlayTrack = -1;
    /* UI */
    private boolean progressActive;
    /**
     * The refresh action captured in onCreateOptionsMenu. It is null before the menu is built or
     * when the menu has no refresh action; the spinner helpers expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the menu keeps the refresh action. It is set for expandable playlists and restored
     * from saved state.
     */
    private boolean needRefreshAction;
    /**
     * Receives the playback service binding requested in onStart or playTrack. On connect it
     * reconciles the service's playlist with this one and runs any auto-play that was waiting for
     * the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder exposes the service through a reference whose get() may yield null, so
            // later steps test audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Updates the title, the time and the buttons at once; the call does nothing unless
            // the service already holds this playlist.
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist())
            {
                // A service that is paused on this list when the activity binds starts the time
                // label blinking, the same as a Paused broadcast would.
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    // Blink the time display while paused
                    if (blinkTimer != null) blinkTimer.start();
                }
            }

            // Both sides must exist before anything is shared. If the playlist is not built yet,
            // the auto-play flags stay set and setupAdapter acts on them when it arrives.
            if (playlist != null && audioService != null)
            {
                Playlist currentPlaylist = audioService.getPlaylist();

                if (currentPlaylist == null || currentPlaylist.size() == 0)
                {
                    // A service with no playlist, or an empty one, is given this list with
                    // auto-play off, so binding alone never starts playback.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlayOnLoad(false);
                }
                else
                {
                    // For the same playlist the activity adopts the service's instance, so the
                    // current index and playback state are shared and the rows show them. A
                    // different playlist in the service is left untouched.
                    if (playlist.isSamePlaylist(currentPlaylist))
                    {
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlayOnLoad(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(currentPlaylist);
                    }
                }

                // A track requested by the launching intent wins over startFromBeginning, and both
                // flags are cleared so a later rebind does not play again. Example: AutoPlayTrack
                // 4 in the intent plays index 4 once, then autoPlayTrack returns to -1.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromBeginning = false;
                }
                else if (startFromBeginning)
                {
                    playTrack(0);
                    startFromBeginning = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };
    /**
     * Receives the AudioCacheService binding requested in onStart.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder b)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) b).serviceRef.get();
            cacheBound = true;
            // Hands the service two fixed file names before the first sync task reads cache
            // records.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.prefetch("Radio76641_cache.dat");
            // Reconciles the cache records with the playlist now that the cache service is bound.
            // If the playlist is still null the task changes nothing, and setupAdapter starts
            // another one later.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio76641.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheListener = null;
        }
    };
    /**
     * Each tick flips the time label between visible and invisible, which makes it blink while
     * paused. The Playing, Stopped and Preparing states stop the timer and force the label back to
     * visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override public final void run()
        {
            if (Radio76641.this.currentTimeView != null)
            {
                currentTimeView.setVisibility(Radio76641.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Radio76641.this.blinkVisible = !Radio76641.this.blinkVisible;
            }
        }
    });
    /**
     * Re-posts itself every 1000 ms while the service reports playing and stops once it does not,
     * so updatePlaybackUi has to start it again. A position of -1 shows 0:00, and with a seek bar
     * the -1 is also written as progress.
     */
    private Runnable positionUpdater = new Runnable()
    {
        @Override public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPos = audioService.getCurrentPosition();
                    // -1 is the service's value for no known position; any other value is
                    // formatted as elapsed time.
                    if (seekPos != -1)
                    {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }
                    else
                    {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                }
                else
                {
                    // Without a seek bar only the time text changes, and the next tick is posted
                    // on the time label instead.
                    int seekPos = audioService.getCurrentPosition();
                    if (seekPos != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds 'title (album, artist, year)' from whichever details are non-empty, appends the URI
     * when hasShareableUri allows, and formats the result into listening_to. Example: title Song,
     * no album, artist Band, year 1999 gives 'Song (Band, 1999)'. An item without a title
     * contributes only its URI.
     */
    private String getShareText(AudioItem item)
    {
        String msg = "";
        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                msg += item.title;
                // Each detail counts only when it is non-null and non-empty, so blank metadata
                // leaves no stray commas.
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                // Parentheses are added only when at least one detail exists, so a bare title
                // never gets an empty pair.
                if (hasAlbum || hasArtist || hasYear)
                {
                    msg += " ";
                    msg += "(";
                    if (hasAlbum)
                    {
                        msg += item.album;
                        if (hasArtist)
                        {
                            msg += ", ";
                            msg += item.artist;
                        }
                        if (hasYear)
                        {
                            msg += ", ";
                            msg += item.year;
                        }
                    }
                    else if (hasArtist)
                    {
                        msg += item.artist;
                        if (hasYear)
                        {
                            msg += ", ";
                            msg += item.year;
                        }
                    }
                    else if (hasYear)
                    {
                        msg += item.year;
                    }
                    msg += ")";
                }

                // Only titled items reach this point, so the URI follows the title and details
                // after a single space.
                if (item.hasShareableUri())
                {
                    if (msg.length() > 0) msg += " ";
                    msg += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                msg += item.uri;
            }
        }

        // Every path, a null item included, ends by formatting the text into the listening_to
        // resource.
        msg = getString(R.string.listening_to, msg);

        return msg;
    }

    /**
     * Runs a ringtone, notification or alarm request once writing to external storage is granted.
     * The request is stored first so the permission callback can resume it. The early returns skip
     * the reset at the end, leaving type and item pending until onRequestPermissionsResult or a
     * refusal clears them.
     */
    private void setSoundWithPermission(int type, int itemId)
    {
        pendingRequestType = type;
        pendingItemId = itemId;
        // Storage permission is checked here even after canWriteSettings passed, since setting a
        // sound needs both the system settings grant and this one.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale should be shown, the permission is requested only
            // after the user presses OK in the explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain to the user why we need to write to storage
                String exp = getString(R.string.file_save_permission_request);
                showConfirmDialog(exp, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // Cancel, and any button other than OK, drop the pending request so that a
                        // later grant cannot act on a stale item.
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type doubles as the request code, and
                                // onRequestPermissionsResult maps it back to a sound type.
                                ActivityCompat.requestPermissions(Radio76641.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingItemId = -1;
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingRequestType = -1;
                                pendingItemId = -1;
                            }
                        });

                return;
            }

            // No rationale is needed, so the permission is requested directly with the type as the
            // request code; the answer arrives in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        // The permission is already held, so the request runs at once. A type outside 1 to 3 falls
        // through without any action and is only cleared.
        switch (type)
        {
            case REQUEST_CODE_SET_RINGTONE_PERMISSION:
                setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE); break;
            case REQUEST_CODE_SET_NOTIFICATION_PERMISSION:
                setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION); break;
            case REQUEST_CODE_SET_ALARM_PERMISSION:
                setAsRingtone(itemId, RingtoneManager.TYPE_ALARM); break;
        }


        // Cleared only on this synchronous path; the permission paths above leave the request
        // pending on purpose.
        pendingRequestType = -1;
        pendingItemId = -1;
    }

    /**
     * Asks the playlist manager service to load this station's saved JSON playlist, passing a
     * maximum age in milliseconds. The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver, and the latter leads to expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long max_age)
    {
        // The action string is scoped to this activity, matching the broadcast actions that
        // PlaylistManagerReceiver listens for.
        Intent i = new Intent("com.dorvavia.Disco.Radio.Radio76641.PlaylistManager.action.LOAD", null, this, Radio76641_PlaylistManager.class);
        i.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76641_playlist.json");
        i.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age);
        startService(i);
    }

    // Shows the track info dialog for the given item
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
    {
        // Clears the running load at once, so the progress dialog's cancel listener and any new
        // request no longer see it. The dialog work is posted to the handler created with the
        // activity, so this method can be called from another thread.
        loadTask = null;
        pendingTrack = null;
        if (handler != null) handler.post(new Runnable()
        {
            @Override public final void run()
            {
                // The progress dialog is removed rather than dismissed, so the next request
                // recreates it and onPrepareDialog starts a fresh load.
                removeDialog(DLG_PROGRESS_INFO_FILE);

                String shoutcastFmt = "";

                // StreamInfo.empty() is compared by reference, so only that exact instance means
                // no stats. With stats, the title is the item title, a blank line, then the
                // current song when the server reports one.
                if (streamInfo != null && streamInfo != StreamInfo.empty())
                {
                    // The platform line separator is used, so the stats text breaks the same way
                    // on every line.
                    String lineSeparator = System.getProperty("line.separator");
                    if (streamInfo.getSongTitle().length() > 0)
                    {
                        trackInfoTitle = item.title +
                                lineSeparator + lineSeparator +
                                streamInfo.getSongTitle();
                    }
                    else trackInfoTitle = item.title;
                    // Five lines, each from a format resource: a non-zero status reads as online,
                    // then current and unique listeners, peak listeners, the maximum and the
                    // bitrate.
                    shoutcastFmt =
                            getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                            getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate, streamInfo.bitrate);
                }
                else
                {
                    trackInfoTitle = item.title;
                }
                trackInfoShoutcast = shoutcastFmt;

                // Streams carry no tag data, so artist, album and year are blanked and
                // onPrepareDialog hides those sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";

                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                // The flag is set before showDialog so that onPrepareDialog, which skips filling
                // when it is false, populates the sheet.
                showingTrackInfo = true;
                showDialog(DLG_TRACK_INFO_STREAM);
                hasNewHtml(item.uri);
            }
        });
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, which may be the same
     * object. It then stores the mode's name under PLAYLIST_MODE, which getShuffleMode reads
     * before consulting either list. A null or empty message suppresses the toast, as the options
     * menu does.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null) playlist.shuffleMode = mode;
        Playlist p = null;
        if (audioService != null) p = audioService.getPlaylist();
        if (p != null)
        {
            p.shuffleMode = mode;
        }
        // These modes go to the shared named preferences from getPrefs, not to the
        // activity-private store that holds the list position.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is on disk before any later
                // getShuffleMode reads it.
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Tells the service, updates the local playlist and stores the mode's name under REPEAT_MODE.
     * Newly delivered playlists take their repeat mode from the list they replace in
     * PlaylistManagerReceiver.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null) audioService.setRepeatMode(mode);

        if (playlist != null) playlist.repeatMode = mode;


        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * True only for a non-null value that differs from lastBadHtml. onPrepareDialog uses it to
     * choose between querying a stream's stats and opening the dialog at once without them.
     */
    private boolean hasNewHtml(String newHtml)
    {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * One listener handles both OK and Cancel, so each caller switches on the button id. The
     * cancel listener covers back presses and taps outside the dialog, and both paths must clear
     * any pending request.
     */
    @SuppressWarnings("ConstantConditions")
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while the service is playing and
     * holds this playlist, so playback of another station leaves this screen showing play.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPause = isPlaying && isPlayingThisPlaylist();

        // Buttons are looked up lazily and cached, so this works whether or not onCreate found
        // them.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Ignores null or empty messages. Reusing a single Toast means rapid actions update the text
     * on screen instead of queuing several toasts.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Used where canWriteSettings is false. It explains the need, then opens the system
     * write-settings screen for this app's package. onActivityResult with code 50 checks the
     * setting again and resumes the stored request through setSoundWithPermission, which then
     * handles the storage permission.
     */
    private void requestWriteSettingsPermission(int type, int itemId)
    {
        pendingRequestType = type;
        pendingItemId = itemId;
        // Explain to the user why we need to write the system settings
        String exp = getString(R.string.write_settings_permission_request);
        showConfirmDialog(exp, new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            // The package URI makes the settings screen open directly on this
                            // app's entry.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.dorvavia.Disco.Radio"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingItemId = -1;
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestType = -1;
                pendingItemId = -1;
            }
        });
    }

    // Hands the new playlist to the playback service, keeping the current track selected
    private void applyPlaylistToService(Playlist newPlaylist)
    {
        // Only a service that already holds a playlist is reconciled; one without a playlist
        // simply receives the new list. Callers assign the field playlist before calling, so the
        // isEqualTo check compares the service's list with this new one.
        if (audioService != null && newPlaylist != null)
        {
            // ensureInitialized runs before isEqualTo, whose comparison may depend on it.
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null)
            {
                Playlist.ensureInitialized();
                if (!currentPlaylist.isEqualTo(playlist))
                {
                    // A service playing a different station keeps its own playlist, and returning
                    // here skips setPlaylist as well.
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) return;

                    // The service's own index is trusted only if it points at the item the service
                    // is playing. Otherwise the item is searched in the new list, first as an
                    // object and then by URI. Example: index -1 while playing X, with X at
                    // position 5 of the new list, gives 5. Nothing found leaves -1.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // The found index is applied only when isValidIndex accepts it, so -1 never
                    // becomes current.
                    if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
                }
                // The live playback state is copied into the new list so its rows show playing or
                // paused correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Finds the time label lazily and silently skips the update when the layout has none.
     */
    private void setCurrentTimeText(String timeFmt)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeFmt);
        }
    }

    /**
     * An argument of -1, which as a Java int equals 0xffffffff, means no explicit color. The
     * toolbar theme's text color is then used, or the previous themeColor when that theme
     * attribute is absent. The chosen color tints play, pause and stop through SRC_IN, which keeps
     * each icon's shape but replaces its color, and colors the title and time text.
     */
    @SuppressWarnings("ConstantConditions")
    private void applyTheme(int themeColor)
    {
        // onCreate calls this with -1 and onToolbarSwatchReady may pass -1 too; both reach this
        // theme lookup branch.
        if (themeColor == 0xffffffff)
        {
            int resid = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (resid != 0)
            {
                this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resid));
            }
            themeColor = this.themeColor;
        }
        else
        {
            this.themeColor = themeColor;
        }

        // themeTint starts as the chosen color and becomes the toolbar theme's accent color,
        // derived from that color, when the theme resolves.
        themeTint = themeColor;
        int resid = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (resid != 0)
        {
            int tint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resid), themeColor);
            themeTint = tint;
        }

        ImageView btn;
        btn = (ImageView) findViewById(R.id.play);
        if (btn != null) btn.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        btn = (ImageView) findViewById(R.id.pause);
        if (btn != null) btn.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) text.setTextColor(themeColor);
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) text.setTextColor(themeColor);
        btn = (ImageView) findViewById(R.id.stop);
        if (btn != null) btn.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks everything before handing the work to SetRingtoneService: storage must be mounted,
     * the position valid, the item not a live stream, and for ringtones the device must have a
     * phone radio. Each failure shows a long toast and returns. On success the service's result is
     * broadcast to SetRingtoneReceiver.
     */
    private void setAsRingtone(int itemId, int type)
    {
        String m = Environment.getExternalStorageState();

        // External storage must be mounted, since the sound is handed to SetRingtoneService along
        // with the playlist folder.
        if (Environment.MEDIA_MOUNTED.equals(m))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(itemId)) item = playlist.getItem(itemId);
                if (item != null)
                {
                    // Live streams can't be used as sounds
                    if (item.type.isLiveStream())
                    {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds are allowed on devices without telephony; only
                    // the ringtone type is refused there.
                    if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The item, the playlist folder and the RingtoneManager type travel as extras
                    // keyed by the service's class name.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra(SetRingtoneService.class.getName() + ".AUDIO_ITEM", item);
                    intent.putExtra(SetRingtoneService.class.getName() + ".AUDIO_FOLDER", playlist.folder);
                    intent.putExtra(SetRingtoneService.class.getName() + ".RINGTONE_TYPE", type);
                    startService(intent);

                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    // Sets the track title
    private void setTrackTitle(String text)
    {
        // statusText is kept even when the view is missing. It survives in saved state, and the
        // Stopped and now-playing handlers compare against it.
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    /**
     * Plays a row position. It marks the position current in the local list, hands the list to the
     * service without auto-play and sends the play action with the track index. Nothing happens if
     * the adapter has no item there or the service is not connected.
     */
    private void playTrack(int trackIndex)
    {
        // The local index is set first, so the service receives a list whose current index already
        // matches the request.
        if (playlist != null) playlist.setCurrentIndex(trackIndex);
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null)
        {
            // Notify the playback service that we're going to start a new session
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlayOnLoad(false);

            // startService keeps the service running after unbinding. When the activity is not yet
            // bound, the same intent is also used to bind.
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", trackIndex);
            startService(i);

            // Clearing the cached title view makes updatePlaybackUi, which writes the title only
            // when the view is null, show the new now-playing text.
            trackTitleView = null;

            // serviceStarting stops onStart from issuing a second bind while this one is still
            // pending.
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(i, playerConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws, and the callers in
     * this class only pass the ringtone, notification and alarm types.
     */
    private String getSoundTypeName(int soundType)
    {
        int getWhat;
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                getWhat = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                getWhat = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                getWhat = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(getWhat);
    }

    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    // Expands the playlist
    private void expandPlaylist()
    {
        // Asks the manager to build the full playlist from the resource arrays, save it as this
        // station's JSON file and broadcast PLAYLIST_EXPANDED. PlaylistManagerReceiver installs
        // the result and hides the spinner started here. The expander gives name, id and shuffle
        // mode with repeat OFF; the receiver later restores repeat from the old list.
        Intent i = new Intent("com.dorvavia.Disco.Radio.Radio76641.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio76641_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.name = "Radio76641/radio_playlist_404187_432666_76641";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The expander's playlist goes through the manager's static slot, since the intent carries
        // only resource ids and flags.
        Radio76641_PlaylistManager.setCurrentPlaylist(expander.build());
        i.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio76641_track_files);
        i.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio76641_track_titles);
        i.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio76641_track_descriptions);
        i.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio76641_track_types);
        i.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76641_playlist.json");
        i.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        showRefreshSpinner();
    }

    /**
     * Points the list at the current playlist, creating the adapter on first use. It then restores
     * the scroll position, starts a cache sync when the cache service is bound and resolves any
     * pending auto-play.
     */
    private void setupAdapter()
    {
        if (recyclerView == null) return;

        // The adapter receives this activity three times: as context, as item click listener and
        // as context menu listener.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio76641));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // listIndex is written by savePlaybackState in the activity-private preferences; without a
        // stored value the list starts at the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        // Syncs the cache for the newly installed list; with the cache service unbound,
        // cacheConnection starts the sync later.
        if (cacheService != null)
        {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }

        if (playlist != null && audioService != null)
        {
            // Auto-play only takes over a stopped service or one paused on another playlist. If
            // the service is playing anything, or is paused on this list, the request is dropped.
            // In every case both flags are cleared, so each fires at most once.
            if (autoPlayTrack >= 0)
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioServicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                startFromBeginning = false;
            }
            else if (startFromBeginning)
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioServicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
                {
                    playTrack(0);
                }
                startFromBeginning = false;
            }
        }
    }

    /**
     * The named file holds the shuffle and repeat modes and is separate from the activity-private
     * preferences that hold the list position and playback state.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.dorvavia.Disco.Radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A stored PLAYLIST_MODE wins. Without one the local playlist's mode is used, then the
     * service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        // The stored text must be a ShuffleMode constant name, as setShuffleMode writes, because
        // valueOf throws on anything else.
        if (saved != null) mode = Playlist.ShuffleMode.valueOf(saved);
        if (mode == null)
        {
            if (playlist != null) return playlist.shuffleMode;
            if (audioService != null) return audioService.getShuffleMode();
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Writes the first fully visible row and the playlist's state and current index to the
     * activity-private preferences. setupAdapter scrolls back to listIndex. Nothing is saved
     * before the layout manager exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // NO_POSITION, returned when no row is fully visible, is stored as 0 so the restored
            // scroll stays in range.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) firstVisiblePosition = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor prefEditor = prefs.edit();
                if (prefEditor != null)
                {
                    prefEditor.putInt("listIndex", firstVisiblePosition);

                    if (playlist != null)
                    {
                        // The state is saved by enum name, with the current index beside it, which
                        // may be -1.
                        prefEditor.putString("playerState", playlist.playbackState.name());
                        prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefEditor.commit();
                }
            }
        }
    }

    /**
     * The check used across the screen: it reflects the service only when the service holds a
     * playlist that isSamePlaylist recognises as this one.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so it is treated as
     * allowed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneRadio()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // 0 is PHONE_TYPE_NONE. A missing TelephonyManager counts as having a radio, so the
        // ringtone option is hidden only when the device reports no phone type.
        return manager == null || manager.getPhoneType() != 0;
    }

    // Shows the "pending" spinner
    private void showRefreshSpinner()
    {
        // Before the menu item exists, progressActive records the request. onCreateOptionsMenu
        // replays it once the refresh item is found, and the flag is saved across recreation.
        if (refreshMenuItem != null) { MenuItemCompat.expandActionView(refreshMenuItem); progressActive = false; }
        else progressActive = true;
    }

    // Hides the "pending" spinner
    private void hideRefreshSpinner()
    {
        // Collapsing a missing item is skipped, but the pending flag is always cleared so a later
        // menu build does not show a stale spinner.
        if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
        progressActive = false;
    }

    // Update title and seek position according to current playback state
    @SuppressWarnings("ConstantConditions")
    private void updatePlaybackUi()
    {
        // Only acts when the service holds this playlist. The title is written only when the
        // cached title view is null, as after onStop or playTrack, and broadcasts keep it current
        // in between. While playing, the position updater is scheduled one second out.
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                // Gated on a null view on purpose: setTrackTitle caches the view, so later calls
                // leave title updates to the broadcasts.
                if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());

                int pos = audioService.getCurrentPosition();

                String timeFmt;
                if (pos != -1)
                {
                    timeFmt = TimeFormatter.format(pos);
                }
                else
                {
                    timeFmt = "0:00";
                }
                setCurrentTimeText(timeFmt);

                // Both conditions are required, because the updater is posted on the time label
                // and would otherwise stop immediately.
                if (audioService.isPlaying() && currentTimeView != null)
                {
                    currentTimeView.postDelayed(positionUpdater, 1000);
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Saves the playlist to JSON
    private void savePlaylist()
    {
        // The playlist is handed over through the manager's static slot before the SAVE intent is
        // sent, since the intent itself carries only the file name.
        Intent i = new Intent("com.dorvavia.Disco.Radio.Radio76641.PlaylistManager.action.SAVE",
                null, this, Radio76641_PlaylistManager.class);
        i.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76641_playlist.json");
        Radio76641_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    // AudioListAdapter.ItemClickListener override
    @Override
    public final void onItemClick(int position)
    {
        // Ignore invalid positions
        if (position < 0) return;

        // A tap does nothing while the service is unbound, because playTrack needs it.
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    // AudioListAdapter.ContextMenuListener override
    @SuppressWarnings("ConstantConditions")
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each entry uses the menu group as its action and the row position as its item id;
        // onContextItemSelected switches on the group and reads the position back. An invalid
        // position gets no entries at all.
        if (playlist == null) return;
        if (playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Group 6 opens the track info flow and is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneRadio())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // AndromoActivity override
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio76641_activity_title);
    }

    // AndromoActivity override
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    // AndromoActivity override
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    // AndromoActivity override
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // AndromoActivity override
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    // AndromoActivity override
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    // AndromoActivity override
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The settings screen's result code is ignored and only canWriteSettings decides. A
        // granted setting resumes a request that still has both type and item, and a refusal drops
        // it.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION)
        {
            if (canWriteSettings())
            {
                // Both values must still be set, since cancelling the explanation dialog clears
                // them before this result can arrive.
                if (pendingRequestType != -1 && pendingItemId != -1)
                {
                    setSoundWithPermission(pendingRequestType, pendingItemId);
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onClick(View v)
    {
        // Make sure the view is not null
        if (v == null) return;

        int id = v.getId();

        // Play hands the service this list and its current index, or 0 without a playlist, through
        // startService so playback outlives the binding.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                // The player type extra repeats the value 3 assigned on the service just above.
                i.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
                startService(i);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // While the service plays this list, previous and next are sent to it. Otherwise only
            // the local current index moves and the rows are redrawn, without starting playback.
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                playlist.previous();

                // A full redraw is used because the marked current row moves along with the index.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles from the effective mode that getShuffleMode reports, which may come from
            // preferences rather than the list, and shows a toast for the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Starts from the playlist's mode, or OFF without a playlist.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step.
            switch (repeatMode)
            {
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

    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position set when the menu was built, and the group chooses the
        // action. NO_POSITION and unknown groups go to the superclass. Every handled group counts
        // as consumed, even when a guard skipped the action.
        boolean consumed = true;
        int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION)
        {
            switch (item.getGroupId())
            {
                case 1:
                    if (ringtoneAllowed)
                    {
                        // Without the system write-settings grant the request detours through the
                        // settings screen; with it, the storage permission is checked next.
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(REQUEST_CODE_SET_RINGTONE_PERMISSION, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE_PERMISSION, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(REQUEST_CODE_SET_NOTIFICATION_PERMISSION, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION_PERMISSION, position);
                        }
                    }
                    break;
                case 3:
                    // Alarm sound: same flow as ringtone.
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(REQUEST_CODE_SET_ALARM_PERMISSION, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM_PERMISSION, position);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed)
                    {
                        // Sends the item's text as plain text through ACTION_SEND. An empty
                        // message is replaced with the station name from StationNames, chosen by
                        // defaultColor. No activity starts when the playlist or item is missing.
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem =
                                    playlist.getItem(position);
                            if (audioItem != null)
                            {
                                String msg = getShareText(audioItem);
                                // The fallback takes over whenever the built text comes back
                                // empty.
                                if (msg.length() == 0)
                                    msg = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null)
                    {
                        AudioItem selectedItem =
                                playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            selectedItem.type.isLiveStream();
                            // pendingTrack must be set before showDialog, because onPrepareDialog
                            // for dialog 3 reads it to pick a loader and reports an error when it
                            // is null.
                            pendingTrack = selectedItem;
                            showDialog(DLG_PROGRESS_INFO_FILE);
                        }
                    }
                    break;
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem =
                                playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            // Download then auto-play, for downloadable non-live items only. The
                            // play request is wrapped in a PendingIntent for the cache service to
                            // fire after the download. It carries the track index, player type 3,
                            // playlist id, action prefix, title and a nested PendingIntent that
                            // reloads this station's playlist.
                            if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                            {
                                // Each PendingIntent gets its own IdGenerator request code. With
                                // flags 0 a matching existing PendingIntent would be returned with
                                // its old extras, because extras do not count when PendingIntents
                                // are matched.
                                int rc = IdGenerator.next();

                                // Create an Intent to start the audio service
                                // The PendingIntent will be used in the event that the audio file
                                // needs to be downloaded asynchronously
                                String title = selectedItem.title;
                                Intent autoPlayIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.PLAY",
                                        null, this, AudioService.class);
                                autoPlayIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", position);
                                autoPlayIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
                                if (playlist != null)
                                    autoPlayIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_ID", playlist.id);
                                autoPlayIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio76641_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty())
                                    autoPlayIntent.putExtra("com.dorvavia.Disco.Radio.extra.TITLE", title);
                                Intent loadIntent = Radio76641_PlaylistManager.createLoadIntent(this, "Radio76641_playlist.json");
                                // The nested reload intent lets the service rebuild the playlist
                                // before playing if this activity is gone by the time the download
                                // finishes.
                                autoPlayIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent pendingIntent = PendingIntent.getService(this, rc, autoPlayIntent, 0);
                                if (pendingIntent != null)
                                {
                                    // A bound cache service is called directly. Otherwise the same
                                    // request goes out as a DOWNLOAD intent carrying the autoplay
                                    // extras.
                                    if (cacheService != null)
                                    {
                                        cacheService.download(selectedItem.uri, false, true, pendingIntent);
                                    }
                                    else
                                    {
                                        Intent i = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        i.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", selectedItem.uri);
                                        i.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", true);
                                        i.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(i);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else
                                {
                                    String message = getString(R.string.error_unable_to_start_audio_service);
                                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }
                case 12:
                {
                    // Queues a download without auto-play, under the same downloadable and
                    // non-live rule as group 11.
                    if (playlist == null) break;

                    AudioItem track = playlist.getItem(position);
                    if (track == null) break;

                    if (!track.isDownloadable() || track.type.isLiveStream()) break;

                    // Without a bound cache service the request goes out as a DOWNLOAD intent with
                    // AUTOPLAY false and no PendingIntent.
                    if (cacheService != null) cacheService.enqueueDownload(track.uri);
                    else
                    {
                        Intent i = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        i.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", track.uri);
                        i.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false);
                        startService(i);
                    }
                    break;
                }
                case 13:
                {
                    // Cancelling needs the bound cache service, because this group has no intent
                    // fallback.
                    if (playlist == null || cacheService == null) break;

                    AudioItem track = playlist.getItem(position);
                    if (track == null) break;

                    cacheService.cancelDownload(track.uri);
                    break;
                }
                case 17:
                {
                    // Stop, and pause in group 16, act only on the row that is the service's
                    // current track of this playlist; other rows are ignored.
                    if (audioService == null || playlist == null) break;
                    if (!playlist.isSamePlaylist(audioService.getPlaylist())) break;
                    if (!playlist.isCurrentIndex(position)) break;


                    audioService.playerType = 3;
                    audioService.setAutoPlayOnLoad(false);
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);

                    break;
                }
                // Groups 14 and 15 both just play the row.
                case 15:
                case 14:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                {
                    if (audioService == null || playlist == null) break;
                    if (!playlist.isSamePlaylist(audioService.getPlaylist())) break;
                    if (!playlist.isCurrentIndex(position)) break;


                    audioService.playerType = 3;
                    audioService.setAutoPlayOnLoad(false);
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);

                    break;
                }
                case 18:
                {
                    // Replay restarts the current track of this playlist through the service. For
                    // any row the stored cache progress is reset to 0 while the cache service is
                    // bound, and the rows are redrawn only when something changed.
                    if (audioService == null || playlist == null) break;

                    // Restart the track if it is the current one of this playlist
                    boolean restart =
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position);

                    boolean changed = false;
                    if (restart)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlayOnLoad(false);

                        // Auto-play on load is turned off before replay, the same setup the stop
                        // and pause groups use.
                        audioService.replay();

                        if (cacheService != null) cacheService.setItemProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }

                    break;
                }
                case 19:
                {
                    if (playlist == null) break;

                    AudioItem track = playlist.getItem(position);
                    if (track == null) break;

                    // Deletes the cached copy directly, or through a DELETE intent when the cache
                    // service is unbound.
                    if (cacheService != null)
                    {
                        cacheService.deleteItem(track.uri);
                    }
                    else
                    {
                        Intent i = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        i.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", track.uri);
                        startService(i);
                    }

                    break;
                }
                default:
                    consumed = super.onContextItemSelected(item);
            }
        }
        else
        {
            consumed = super.onContextItemSelected(item);
        }
        return consumed;
    }

    // AndromoActivity override
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Builds the UI and restores dialog and status state. It then gets the playlist in one of
        // three ways: from the resource arrays at once, by asking the manager to load a saved
        // list, or by waiting for a load or expansion already running.
        super.onCreate(savedInstanceState);
        // Obtain a reference to the local broadcast manager service, which is
        // an in-process singleton
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio76641_activity_title);
        // Inflate the control pane
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null)
        {
            // The control layout is set before inflation. NO_ID as the inflated id lets the
            // inflated root keep the id from its own layout.
            vs.setLayoutResource(R.layout.radio_controls);
            vs.setInflatedId(View.NO_ID);
            // A failed inflation hides the stub, so the screen shows no empty control area.
            if (vs.inflate() == null) vs.setVisibility(View.GONE);
        }
        // Play button
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        // Pause button
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        // Stop button
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);
        // Track list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the station index as not yet loaded, so it is read only once per instance.
        if (defaultColor == -1) defaultColor = StationNames.getDefaultIndex(this);
        boolean loadingTrackInfo = false;
        // Restores what onSaveInstanceState wrote. A pending track means a metadata load was
        // interrupted, which changes the load age below.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) loadingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent i = getIntent();
        // The auto-play extra is honoured only on a fresh start, so recreation after rotation does
        // not restart a track.
        if (i != null && savedInstanceState == null)
        {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

        startFromBeginning = false;

        // While the manager is already loading or expanding, its broadcast will deliver the
        // playlist and no new request is made.
        boolean loadedPlaylist = Radio76641_PlaylistManager.isLoadingOrExpanding(this);
        if (!loadedPlaylist)
        {
            // Expandability is decided from the track type and file arrays; expandable lists go
            // through the manager, others are built here.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio76641_track_types,
                    R.array.Radio76641_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // One day by default, and 0 when a track info dialog was showing or loading when
                // the activity was recreated.
                long max_age = MILLIS_IN_A_DAY;
                if (showingTrackInfo || loadingTrackInfo)
                {
                    max_age = 0;
                }
                loadPlaylistWithMaxAge(max_age);
            }
            else
            {
                // A list that cannot be expanded comes straight from the resource arrays and is
                // shown at once.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.name = "Radio76641/radio_playlist_404187_432666_76641";
                expander = expander.fromResources(this, R.array.Radio76641_track_files,
                        R.array.Radio76641_track_titles,
                        R.array.Radio76641_track_descriptions,
                        R.array.Radio76641_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                // Load saved preferences
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                // setupAdapter runs only after the list is built, so the adapter, scroll restore
                // and auto-play all see it.
                playlist = expander.build();
                setupAdapter();
            }
        }
        else
        {
            // On first launch check whether the playlist can be expanded
            if (savedInstanceState == null)
            {
                // On a fresh start the expandable flag has no saved value, so it is computed;
                // after recreation the saved value stands.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio76641_track_types,
                        R.array.Radio76641_track_files);
                needRefreshAction = playlistExpandable;
            }
            boolean loadedRemotePlaylist = Radio76641_PlaylistManager.isExpanding(this);
            // Only an expansion shows the refresh spinner; a plain load does not.
            if (loadedRemotePlaylist) showRefreshSpinner();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final WindowManager m = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display d = m.getDefaultDisplay();
        // The display rotation is recorded once, at creation.
        if (d != null) rotation = d.getRotation();
        // Apply the theme color to the floating control
        applyTheme(-1);
    }
    // AndromoActivity override
    @Override
    protected Dialog onCreateDialog(int i)
    {
        // Creates the two managed dialogs once; onPrepareDialog fills their contents each time
        // they are shown. Both the OK button and cancelling clear showingTrackInfo, so a recreated
        // activity does not reopen the sheet.
        Dialog dialog;
        switch(i)
        {
            case DLG_TRACK_INFO_STREAM:
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
                // sections and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(
                                        new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                showingTrackInfo = false;
                                            }
                                        });
                dialog = builder.create();
                break;
            case DLG_PROGRESS_INFO_FILE:
                // The progress dialog has no buttons; cancelling it with back is the only way to
                // abort a load.
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling aborts the running loader and removes the dialog, so the next
                        // request starts over with a fresh one.
                        if (loadTask != null)
                        {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingTrack = null;
                            removeDialog(DLG_PROGRESS_INFO_FILE);
                        }
                    }
                });
            break;
            default:
                dialog = super.onCreateDialog(i);
        }
        return dialog;
    }
    // AndromoActivity override
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates the options, then trims them: share is forced into the toolbar or removed, and
        // refresh is kept only for expandable playlists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            // Make the share menu item always show as an action
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {

                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        }
        else menu.removeItem(R.id.share);

        // The refresh item is kept only when needed, and a spinner requested before the menu
        // existed is shown now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) showRefreshSpinner();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass overload receives the inflater and false, and its result becomes this
        // method's result.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // AndromoActivity override
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    // AndromoActivity override
    @Override
    protected void onDestroy()
    {
        // Stops any metadata load and the blink timer and drops the service reference so late
        // callbacks find nothing to update.
        if (loadTask != null)
        {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingTrack = null;
        audioService = null;
        if (blinkTimer != null) blinkTimer.stop();
        super.onDestroy();
    }
    // AndromoActivity override
    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Each handled entry sets consumed; anything unhandled goes to the superclass.
        boolean consumed = false;
        switch (item.getItemId())
        {
            // The three repeat entries need a playlist and pass no toast message.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.refresh:
            {
                // The list position is saved before expanding so that setupAdapter can scroll back
                // to it when the expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            }
            case R.id.goto_current_track:
            {

                consumed = true;
                // This entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();

                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                consumed = true;
                break;
            }
            case R.id.share:
            {
                // Prefers the service's now-playing text, unless it is the no_track placeholder,
                // plus the current item's shareable URI. Without a current track it uses the local
                // list's current item, and finally the station name.
                String msg = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        msg = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri())
                    {
                        if (msg.length() > 0) msg += " ";
                        msg += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    msg = getShareText(playlist.getCurrentItem());
                }
                // The station name fallback ensures the shared text is never empty.
                if (msg.length() == 0) msg = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                consumed = true;
                break;
            }
        }
        if (!consumed)
        {
            return super.onOptionsItemSelected(item);
        }
        else
        {
            return true;
        }
    }
    // AndromoActivity override
    @Override
    protected void onPause()
    {
        // Saving here runs on every pause, including rotation, so the scroll position is current
        // whenever setupAdapter restores it.
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }
    // AndromoActivity override
    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DLG_TRACK_INFO_STREAM:
            {
                // Each section, heading and divider included, is shown only when its text is
                // non-empty. Stream entries show the title, stats and description, and files show
                // their tag fields.
                if (!showingTrackInfo) break;

                // trackInfoView exists only after onCreateDialog built dialog 2.
                if (trackInfoView == null) break;

                // Reset the title if necessary
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null)
                {
                    // An empty or null title falls back to track_has_no_title.
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0)
                        title.setText(getString(R.string.track_has_no_title));
                    else
                        title.setText(trackInfoTitle);
                }
                // Set the right values for the Artist section
                {
                    TextView text;
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                }
                // Set the right values for the Album section
                {
                    TextView text;
                    View heading = trackInfoView.findViewById(R.id.album_heading);
                    View line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                }
                // Set the right values for the Year section
                {
                    TextView text;
                    View heading = trackInfoView.findViewById(R.id.year_heading);
                    View line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                }
                // Set the right values for the Shoutcast section
                {
                    TextView text;
                    View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                }
                // Put values into the Description section
                {
                    TextView text;
                    View heading = trackInfoView.findViewById(R.id.description_heading);
                    View line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The scroll is posted so that it runs after the dialog's layout, when
                            // the restored offset can take effect.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                }
            }
            break;
            case DLG_PROGRESS_INFO_FILE:
            {
                // Dialog 3 starts the metadata load for pendingTrack each time it is shown.
                AudioItem track = pendingTrack;
                if (track == null)
                {
                    // With nothing to load, a posted ClearPendingRunnable removes the dialog and
                    // shows an error toast.
                    if (handler != null) handler.post(new ClearPendingRunnable(this));
                    break;
                }

                // Live streams get server stats, and other items get tag metadata from the asset
                // or the file.
                if (track.type.isLiveStream())
                {
                    // When hasNewHtml rejects the URI (null, or equal to lastBadHtml), the dialog
                    // opens at once with no stats. Otherwise a StreamInfoTask fetches them and
                    // StreamInfoCallback opens the dialog.
                    if (!hasNewHtml(track.uri)) showTrackInfo(track, StreamInfo.empty());
                    else
                    {
                        pendingTrack = track;
                        StreamInfoCallback callback =
                                new StreamInfoCallback(this, track);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        loadTask = streamInfoTask;
                        // loadTask is set before execute so the progress dialog's cancel listener
                        // can abort this task.
                        streamInfoTask.execute(track.uri);
                    }
                }
                else
                {
                    // FileInfoCallback removes the progress dialog and opens the info sheet when
                    // the tags are read.
                    pendingTrack = track;
                    FileInfoCallback callback = new FileInfoCallback(this, track);
                    if (track.isAsset())
                    {
                        MetadataLoader metadataLoader = new MetadataLoader(callback);
                        loadTask = metadataLoader;
                        try
                        {
                            // Asset paths are prefixed with the playlist folder when it is
                            // non-empty: folder sounds and URI a.mp3 give sounds/a.mp3.
                            String address = track.uri;
                            String path = playlist != null ? playlist.folder : null;
                            if (path != null && !"".equals(path)) path = path + "/" + address;
                            else path = address;
                            metadataLoader.execute(getAssets().openFd(path));
                        }
                        catch (IOException e)
                        {
                            // An asset that cannot be opened still gets its dialog with the item's
                            // own data through TrackInfoFallback, posted so it runs after this
                            // preparation finishes.
                            e.printStackTrace();
                            loadTask = null;
                            pendingTrack = null;
                            if (handler != null)
                                handler.post(new TrackInfoFallback(this, track));
                        }

                    }
                    else
                    {
                        // Items that are not assets are read from their URI by FileInfoTask.
                        FileInfoTask fileInfoTask = new FileInfoTask(callback);
                        loadTask = fileInfoTask;
                        fileInfoTask.execute(track.uri);
                    }

                }
            }
            break;
            default:
            break;
        }
    }
    // AndromoActivity override
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }
    // AndromoActivity override
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Maps the request code back to the sound type and acts only when the first result is
        // GRANTED.
        switch (requestCode)
        {
            case REQUEST_CODE_SET_RINGTONE_PERMISSION:
            {
                // An empty results array, which the platform delivers when a request is
                // interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_CODE_SET_NOTIFICATION_PERMISSION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_CODE_SET_ALARM_PERMISSION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared in every case, denial and unknown codes included.
        pendingRequestType = -1;
        pendingItemId = -1;
    }
    // AndromoActivity override
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on return. An expanded one is expanded again,
        // and a saved one is reloaded when older than 24 * 60 * 60 * 1000 = 86,400,000 ms.
        if (playlistExpandable)
        {
            // The ad refresh is tied to expandable playlists, like the playlist checks that
            // follow.
            AdManager.refresh();

            // Check what state the playlist is in
            PlaylistStatus playlistStatus = Radio76641_PlaylistManager.readStatus(this);
            // Re-expand an expanded playlist
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                // Reload a saved playlist if it is older than a day
                loadPlaylistWithMaxAge(24*60*60*1000);
            }
        }
    }
    // AndromoActivity override
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    // AndromoActivity override
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    // AndromoActivity override
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    // Activity override
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The keys written here mirror those read back in onCreate.
        super.onSaveInstanceState(outState);
        if (pendingTrack != null)
        {
            // The interrupted track is saved so onCreate can load a fresh playlist with max age 0.
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken only while the track info dialog is up; otherwise no offset
        // is written and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // The spinner request is saved so a menu built after recreation shows it again.
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    @Override
    protected void onStart()
    {
        super.onStart();
        // The player type preference is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Connect to the playback service
        if (!serviceBound && !serviceStarting)
        {
            // serviceStarting marks the bind as requested, so a repeated onStart before the
            // connection callback does not bind twice. onStop clears both flags.
            serviceStarting = true;
            Intent playerIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
            // The START action with player type 3 binds and creates the service without asking it
            // to play anything.
            bindService(playerIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // Bind to the audio cache service; its connection then syncs the cache states.
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Connect to receive playback update messages
        if (audioReceiver == null)
        {
            // Playback broadcasts drive the title, time and button updates. Each receiver is
            // registered only when absent, and onStop unregisters it and sets it back to null.
            IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            // Registration goes through the local broadcast manager, so only broadcasts sent
            // within this process reach the receiver.
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
        }
        // Connect to receive SetRingtone status messages
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        // Connect to receive PlaylistManager status messages
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.Radio76641.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio76641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio76641.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio76641.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio76641.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Update UI
        updatePlaybackUi();
    }
    // AndromoActivity override
    @Override
    protected void onStop()
    {
        // Reverses what onStart set up. It saves an expandable playlist unless the manager is
        // already saving or expanding, cancels the cache sync, unbinds both services and
        // unregisters the receivers.
        super.onStop();
        // Save the playlist
        if (playlistExpandable)
        {
            // Skipping the save while the manager is busy avoids overlapping writes to the same
            // JSON file.
            if (!Radio76641_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }
        // Cancel the cache sync task
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbind from the PlaybackService
        if (serviceBound)
        {
            // Unbinding does not stop a service started by startService, so playback continues
            // after this screen stops.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound)
        {
            // The cache service is unbound here, so the next onStart binds again and its
            // connection starts a new sync.
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Unconnect the AudioService
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        // Unconnect the SetRingtoneService
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // Unconnect the PlaylistManager
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached title view makes the next updatePlaybackUi write the title from the
        // service; the seek bar is looked up again when needed.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }
    // Called when the toolbar swatch colors are ready
    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int themeColor)
    {
        // -1 means no background color. A themeColor of -1 makes applyTheme resolve the color from
        // the toolbar theme.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            // The control pane is looked up by the stub's id and painted with the toolbar color.
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(toolbarColor);
        }
        applyTheme(themeColor);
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
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Installs the playlists that the manager delivers. Loaded and expanded lists are reconciled
     * with the service and rebound to the adapter, and a list that could not be loaded triggers an
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @SuppressWarnings("ConstantConditions")
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dorvavia.Disco.Radio.Radio76641.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the swap: true when the service has no playlist or holds the one
                // being replaced.
                boolean playingThisPlaylist =
                        (audioService != null && (
                                audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));

                // Remember these values for the new playlist
                Playlist.RepeatMode repeatState = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // The effective shuffle mode is read before the swap, since the old list's mode is
                // one of its fallbacks.
                Playlist.ShuffleMode wasShuffle = getShuffleMode();

                Playlist newPlaylist =
                        Radio76641_PlaylistManager.getCurrentPlaylist();
                // A null result from the manager leaves the current playlist and adapter
                // untouched. Repeat is kept from the replaced list and shuffle comes from
                // getShuffleMode.
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatState;
                    playlist.shuffleMode = wasShuffle;
                    // The service is reconciled before the adapter is rebound, so the rows show
                    // the carried-over current index and state.
                    applyPlaylistToService(playlist);

                    setupAdapter();
                    // A freshly loaded list is saved straight back, while expanded lists are saved
                    // by the manager through SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    // If this is the playlist we were playing then continue playing
                    if (playingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // Starts the pause blink again for the new list when the service is paused on
                    // it.
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            // Blink the time display while paused
                            if (blinkTimer != null) blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.dorvavia.Disco.Radio.Radio76641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A missing or stale saved list is rebuilt by expansion, which also shows the
                // refresh spinner.
                expandPlaylist();
            }
            else if ("com.dorvavia.Disco.Radio.Radio76641.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // True if we're playing the playlist that we just expanded
                boolean playingThisPlaylist =
                        (audioService != null && (
                                audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));

                // Repeat is kept from the list the expanded one replaces.
                Playlist.RepeatMode repeatState = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Read before the swap, for the same reason as in the loaded branch.
                Playlist.ShuffleMode wasShuffle = getShuffleMode();

                Playlist newPlaylist =
                        Radio76641_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatState;
                    playlist.shuffleMode = wasShuffle;
                    // The service is reconciled before setupAdapter so its current index carries
                    // over into the rows.
                    applyPlaylistToService(playlist);
                    setupAdapter();

                    // If it's the playlist we were playing, then continue playback
                    if (playingThisPlaylist)
                    {
                        // Hands the expanded list to the service when it was playing the replaced
                        // one or had no playlist, so the session continues on the new list.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                }

                // The spinner is hidden even when no playlist came back.
                hideRefreshSpinner();
            }
            else if ("com.dorvavia.Disco.Radio.Radio76641.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.dorvavia.Disco.Radio.Radio76641.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The status must be a PlaylistStatus name, since valueOf throws otherwise.
                    // Only an expansion error hides the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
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

    /**
     * Copies playback broadcasts onto this screen: state changes, position, now-playing text and
     * errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @SuppressWarnings("ConstantConditions")
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Only react to events for this playlist
            if (!isPlayingThisPlaylist()) return;

            if ("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.STATE");
                intent.getIntExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name; a missing extra makes valueOf
                // throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state)
                {
                    // Playing refreshes the whole UI and stops the blink. Paused shows play and
                    // starts blinking. Stopped resets progress and time. Preparing shows the
                    // now-playing text and the pause button with the time reset.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) blinkTimer.start();
                        break;
                    case Stopped:
                        // The seek bar is looked up only here, so a Stopped broadcast can reset it
                        // to 0 even before other code has found it.
                        if (seekBar == null) seekBar = (SeekBar) Radio76641.this.findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Clear the track title unless it already shows "no track"
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                }

                // The rows are redrawn after every state change so each row's playing state stays
                // current.
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position extra counts as 0.
                    int seekPos = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
                else
                {
                    int seekPos = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. The stop check below reads the service's
                // current state, not a value from the broadcast.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    // If the player state is Stopped, ignore the new text
                    if (audioService != null)
                    {
                        // A non-empty title arriving while stopped is blanked, unless the title
                        // already shows no_track.
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Stopped &&
                                statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.dorvavia.Disco.Radio.broadcast.ERROR".equals(action))
            {
                String errorMsg =
                        intent.getStringExtra("com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE");
                if (errorMsg != null)
                {
                    // An error message replaces the track title, and a broadcast without one is
                    // ignored.
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Reconciles the cache record of every playlist item with the files on disk and, when the
     * playback service is bound, with its live state. It returns whether any record changed, so
     * onPostExecute can redraw the rows on the UI thread. isCancelled is checked before each item,
     * so the cancel in onStop ends the loop early.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Radio76641 activity;
        @Override
        protected Boolean doInBackground(Void... dummy)
        {
            // Both fields are read once into locals so the whole pass uses the same playlist and
            // service.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean doRefresh = false;

            if (playlist != null && activity.cacheService != null)
            {
                // Queued downloads are resumed only while NetworkState allows downloading.
                boolean mobileData = NetworkState.isDownloadAllowed();
                if (audioService != null)
                {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, comparisons use AudioItem.empty()
                    // as the current item.
                    AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        // Cancellation is checked before each item, so a cancelled sync can stop
                        // partway through the list.
                        if (isCancelled()) break;
                        AudioItem item = playlist.getItem(i);
                        if (item == null) continue;
                        String address = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (activity.cacheService.contains(address))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(address);
                            // A record marked cached whose file is gone loses its cached flag. A
                            // DOWNLOADED record becomes NONE when its file is missing and gets the
                            // cached flag when it exists.
                            if (cacheItem.cached)
                            {
                                // A file counts only when the record names one and it exists under
                                // the cache service's file path.
                                boolean exists = activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                                if (!exists)
                                {
                                    activity.cacheService.setItemFlag(address, false);
                                    doRefresh = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean exists = activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                                if (!exists)
                                {
                                    activity.cacheService.setItemStatus(address, CacheItem.CacheState.NONE);
                                }
                                else
                                {
                                    activity.cacheService.setItemFlag(address, true);
                                }
                                doRefresh = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items are enqueued again when downloading is allowed and the
                            // item is downloadable and not live.
                            if (mobileData && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    activity.cacheService.enqueueDownload(item.uri);
                                }
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                            {
                                if (!playingThisPlaylist || !isCurrentItem)
                                {
                                    // A PLAYING or STREAMING record for anything other than this
                                    // playlist's current item is set to STOPPED.
                                    activity.cacheService.setItemStatus(address, CacheItem.CacheState.STOPPED);
                                    doRefresh = true;
                                }
                            }
                        }
                        // The current item's record is then set from the service's live state:
                        // STREAMING or PLAYING while playing, PAUSED while paused.
                        if (playingThisPlaylist && isCurrentItem)
                        {
                            if (audioService.isPlaying())
                            {
                                if (audioService.isStreaming())
                                    activity.cacheService.setItemStatus(address, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setItemStatus(address, CacheItem.CacheState.PLAYING);
                                doRefresh = true;
                            }
                            else if (audioService.isPaused())
                            {
                                activity.cacheService.setItemStatus(address, CacheItem.CacheState.PAUSED);
                                doRefresh = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the playback service only the file checks run. Records whose file is
                    // present and already flagged are skipped without counting as a change.
                    int count = playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled()) break;
                        AudioItem item = playlist.getItem(i);
                        if (item == null) continue;
                        String bucket = item.uri;
                        if (activity.cacheService.contains(bucket))
                        {
                            CacheItem cItem = activity.cacheService.getItem(bucket);
                            if (cItem.cached)
                            {
                                boolean exists = activity.cacheService != null &&
                                                cItem.fileName != null && cItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cItem.fileName))).exists();
                                // A cached record whose file still exists needs no update and does
                                // not count as a change.
                                if (exists) continue;
                                activity.cacheService.setItemFlag(bucket, false);
                            }
                            else if (cItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean exists = activity.cacheService != null &&
                                        cItem.fileName != null && cItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cItem.fileName))).exists();
                                if (exists)
                                {
                                    activity.cacheService.setItemFlag(bucket, true);
                                }
                                else
                                {
                                    activity.cacheService.setItemStatus(bucket, CacheItem.CacheState.NONE);
                                }
                            }
                            else continue;
                            doRefresh = true;
                        }
                    }
                }
            }
            // The flag is boxed for AsyncTask's result type.
            return new Boolean(doRefresh);
        }

        @Override protected final void onPostExecute(Boolean doRefresh)
        {
            // A cancelled task leaves the rows alone, and nothing is redrawn when no record
            // changed or the list is gone.
            if (isCancelled()) return;

            // Refresh the list items if any cache state changed
            if (!doRefresh || activity.recyclerView == null) return;

            // A full redraw is used, since any row's cache state may have changed.
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }

        @Override protected final void onCancelled()
        {
        }
    }

    /**
     * Passes a stream's Shoutcast stats to showTrackInfo. Only response codes -3 and -1 keep the
     * failed address in lastBadHtml.
     */
    private static final class StreamInfoCallback implements StreamInfoTask.ResultListener
    {
        final Radio76641 activity;
        final AudioItem item;

        StreamInfoCallback(Radio76641 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onResult(StreamInfo info)
        {
            // showTrackInfo posts its work to the activity's handler, so this result may arrive on
            // any thread.
            activity.showTrackInfo(item, info);
        }

        @Override
        public void onError(String html, int responseCode)
        {
            if (responseCode == StreamInfoTask.ERROR_NO_SERVER || responseCode == StreamInfoTask.ERROR_NOT_STATS_PAGE)
            {
                // Any other error code leaves lastBadHtml unchanged.
                activity.lastBadHtml = html;
            }
        }
    }

    /**
     * Fills the track info fields from a file's or asset's tags and shows dialog 2.
     */
    private static final class FileInfoCallback implements TrackInfoCallback
    {
        final Radio76641 activity;
        final AudioItem item;

        FileInfoCallback(Radio76641 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo ti)
        {
            // Removes the progress dialog and clears the loader before filling the fields. A null
            // TrackInfo leaves artist, album and year blank, so onPrepareDialog hides those
            // sections.
            activity.removeDialog(DLG_PROGRESS_INFO_FILE);
            activity.loadTask = null;
            activity.trackInfoTitle = item.title;
            if (ti != null)
            {
                activity.trackInfoArtist = ti.artist;
                activity.trackInfoAlbum = ti.album;
                activity.trackInfoYear = ti.year;
            }
            else
            {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.pendingTrack = null;
            activity.showDialog(DLG_TRACK_INFO_STREAM);
        }
    }

    /**
     * Posted when an asset cannot be opened: shows dialog 2 with the item's own title and
     * description, and every looked-up field blank.
     */
    private static final class TrackInfoFallback implements Runnable
    {
        final Radio76641 activity;
        final AudioItem item;

        TrackInfoFallback(Radio76641 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run()
        {
            activity.removeDialog(DLG_PROGRESS_INFO_FILE);
            activity.loadTask = null;
            activity.pendingTrack = null;
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(DLG_TRACK_INFO_STREAM);
        }
    }

    /**
     * Posted when dialog 3 is prepared with no pending track: removes it and says the info could
     * not be got.
     */
    private static final class ClearPendingRunnable implements Runnable
    {
        final Radio76641 activity;

        ClearPendingRunnable(Radio76641 activity)
        {
            this.activity = activity;
        }

        @Override
        public void run()
        {
            activity.removeDialog(DLG_PROGRESS_INFO_FILE);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
