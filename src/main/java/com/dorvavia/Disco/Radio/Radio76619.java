/*
 * Shows a playlist of local tracks and internet streams and drives a bound audio service that
 * plays them, keeping the list, the track title, the current time, the seek bar and the play and
 * pause buttons in step with the player. onCreate either builds the playlist directly from
 * resource arrays or asks the playlist manager service to load or expand a saved one. That result
 * arrives through PlaylistManagerReceiver, is handed to the player by syncPlaylist and is shown by
 * refreshList. onStart binds the audio and cache services and registers three local receivers, and
 * onStop saves the playlist, unbinds the services and unregisters the receivers. Player
 * broadcasts, a once-a-second progress loop and CacheSyncTask, which reconciles cache states off
 * the main thread, keep the screen current, while the context and options menus lead to a track
 * info lookup, sharing, cache downloads and a permission chain for setting ringtones.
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.content.ContextCompat;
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
 This activity shows a radio playlist together with play, pause and stop controls.
 <p>
 The audio itself is played by a background service ({@link AudioService}) that this activity binds to. The service
 reports its state changes (preparing, playing, paused, stopped), position changes, now-playing text and errors via
 local broadcasts, which this activity uses to update its user interface.
 */
public class Radio76619 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /** Helper for determining whether we can show the back button in the toolbar. */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
    /**
     List of audio items, some of which are local tracks and some are internet streams.
     */
    private Playlist playlist;
    /**
     Audio Service that does the actual work of playing the content.
     */
    private AudioService audioService;
    /** Helper service for downloading and caching of audio content. */
    private AudioCacheService audioCacheService;
    /** Text last shown in the track title view. */
    private String statusText;
    /**
     Receives broadcasts from the {@link AudioService}.
     */
    private AudioServiceReceiver audioReceiver;
    /** Receives broadcasts from the {@link SetRingtoneService}. */
    private SetRingtoneReceiver ringtoneReceiver;
    /** Receives broadcasts from the {@link Radio76619_PlaylistManager} service. */
    private PlaylistManagerReceiver playlistReceiver;
    /** Local broadcast manager, for messages sent only within this app. */
    private LocalBroadcastManager broadcastManager;
    /** Task for syncing cached files with the current state of a playlist. */
    private Radio76619.CacheSyncTask cacheSyncTask;
    /**
     Handler for posting code to the main thread.
     */
    private final Handler handler = new Handler();
    /** Seek bar showing the amount of time the current track has played. */
    private SeekBar seekBar;
    /** Text showing amount of time current track has played. */
    private TextView currentTimeView;
    /** Text showing title of currently playing track. */
    private TextView trackTitleView;
    /** Play button. */
    private ImageButton playButton;
    /** Pause button. */
    private ImageButton pauseButton;
    /** Stop button. */
    private ImageButton stopButton;
    /** Layout manager for the list items in the RecyclerView. */
    protected LinearLayoutManager layoutManager;
    /** Value passed to {@link StationNames} when building the station name. */
    int accentColor = -1;
    /** Type of permission requested, while waiting for the permission callback. */
    private int permissionRequestType = -1;
    /** Index of the item for which a permission was requested, while waiting for the permission callback. */
    private int permissionRequestIndex = -1;
    /** Scroll position of the track info dialog. */
    int trackInfoScrollY;
    /** Background color of the music controls, taken from the toolbar swatch. */
    private int controlsBackgroundColor;
    /** Color used for the controls, such as the play and stop buttons. */
    private int toolbarColor = 0xDFFFFFFF;
    /** Secondary color calculated from the toolbar theme. */
    private int secondaryColor = 0xDFFFFFFF;
    /** Whether the context menu offers setting a track as ringtone. */
    private boolean ringtoneEnabled = false;
    /** Whether the context menu offers setting a track as notification sound. */
    private boolean notificationEnabled = false;
    /** Whether the context menu offers setting a track as alarm sound. */
    private boolean alarmEnabled = false;
    /** Whether the context menu offers sharing a track. */
    private boolean shareEnabled = true;
    /** Whether the Share action is shown in the options menu. */
    private boolean shareMenuVisible = true;
    /**
     Whether the next blink step makes the current time visible.
     */
    private boolean blinkVisible = false;
    /** Content view of the track information dialog. */
    private View trackInfoView;
    /** Showing track information dialog, or about to. Stored here to persist between orientation changes. */
    boolean showingTrackInfo;
    /** Track title pending display to user. */
    String trackInfoTitle;
    /** Album title pending display to user. */
    String trackInfoAlbum;
    /** Artist pending display to user. */
    String trackInfoArtist;
    /** Recorded year pending display to user. */
    String trackInfoYear;
    /** Summary of Shoutcast-related metadata pending display to user. */
    String trackInfoShoutcast;
    /** Track description pending display to user. */
    String trackInfoDescription;
    /** Item whose track information is being retrieved. */
    AudioItem pendingItem;
    /** Last track info task, to allow it to be canceled. */
    TrackInfoTask infoTask;
    /** Last URL whose metadata could not be retrieved. */
    volatile String lastBadHtml;
    /** Whether this playlist can be expanded by the playlist manager. */
    private boolean playlistExpandable;
    /** Whether to start playing the first track once the player is ready. */
    private boolean autoPlayFirst;
    /**
     Set while the activity is being recreated for a configuration change.
     */
    private boolean configChanging;
    /** List of the playlist's tracks. */
    protected RecyclerView recyclerView;
    /** Refresh action of the options menu, if it exists. */
    private MenuItem refreshMenuItem;
    /** Whether to start the refresh progress once the refresh action exists. */
    private boolean progressActive;
    /** Whether the options menu shows the refresh action. */
    private boolean needRefreshAction;
    /** Pending cache request, cleared when the cache service disconnects. */
    private CacheSession pendingCacheRequest;
    /** Connection to the audio service. */
    private ServiceConnection playerConnection = new ServiceConnection() {
        /**
         Get a reference to the audio player, synchronize its data with that of this playlist, and if auto play is set,
         start playing now.

         @param name The name of the component.
         @param service Binder of the audio service.
         */
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder is cast to ServiceBinder and its serviceRef is read; the code below still
            // checks audioService for null before each use rather than relying on the cast result.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // Set before anything else so that onStop knows to unbind and playTrack does not start
            // a second bindService while this connection is live.
            serviceBound = true;

            // Brings the title, time and buttons in line with whatever the player is already doing
            // at bind time, instead of waiting for its next broadcast.
            updatePlaybackUi();

            // A player that is paused on this playlist starts the blinking of the current time,
            // the same cue the Paused broadcast gives in AudioServiceReceiver.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                stopBlinkRestore();
            }

            // Both the playlist and the player are needed; if the playlist is still being loaded
            // by the manager service, PlaylistManagerReceiver does the handover later through
            // syncPlaylist.
            if (playlist != null && audioService != null) {
                // Three cases follow: the player has no playlist, so it gets this one; the player
                // has the same playlist, so this activity adopts the player's copy with its
                // current index and state; or the player has a different playlist, which is left
                // playing untouched.
                final Playlist serializedPlaylist = audioService.getPlaylist();

                if (serializedPlaylist == null || serializedPlaylist.size() == 0) {
                    // The player has no playlist yet, so give it this one.
                    audioService.setPlaylist(playlist);
                    // playerType is set to 3 next to each setPlaylist call in this class, and auto
                    // play on load is turned off so that handing over a playlist never starts
                    // sound by itself.
                    audioService.playerType = 3;
                    // Only the explicit playTrack calls below, or the user's own clicks, start
                    // playback after this point.
                    audioService.setAutoPlayOnLoad(false);
                } else if (playlist.isSamePlaylist(serializedPlaylist)) {
                    // Use the player's copy of this playlist.
                    playlist = serializedPlaylist;
                    // The player's copy replaces the field, so the list now shows the player's
                    // current track and playback state rather than the fresh copy built at
                    // creation.
                    audioService.playerType = 3;
                    audioService.setAutoPlayOnLoad(false);

                    // The adapter is installed by refreshList as an AudioListAdapter, so the cast
                    // holds; it may still be null when the playlist has not been shown yet.
                    final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        // Points the list at the adopted copy so that row states match the object
                        // the player advances.
                        adapter.setPlaylist(serializedPlaylist);
                    }
                }

                // A track index from the starting intent is played only now that the service
                // exists, then reset to -1 so a later reconnection (for example after onStop and
                // onStart) does not play it again.
                if (autoPlayTrack >= 0) {
                    // playTrack also sets the playlist's current index and sends the play command
                    // with this index.
                    playTrack(autoPlayTrack);
                    // Cleared after use; -1 means no pending auto play.
                    autoPlayTrack = -1;
                    // Clearing this too keeps an explicit track request from being followed by a
                    // second auto play of the first track.
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    // With no explicit index, the first track is played when autoPlayFirst asks
                    // for it.
                    playTrack(0);
                    // Reset so the first track is auto played at most once per request.
                    autoPlayFirst = false;
                }
            }
        }

        /**
         Remember that the audio service is no longer bound.

         @param name The name of the component that was connected.
         */
        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only serviceBound is cleared here; audioService keeps its last value and
            // bindingRequested stays as it was, so onStop then skips unbindService.
            serviceBound = false;
        }
    };
    /**
     * True from onServiceConnected until onStop or a disconnect; it decides whether onStop unbinds
     * and whether playTrack and onStart need to bind again.
     */
    private boolean serviceBound = false;
    /** Binding has been requested but not completed yet. */
    private boolean bindingRequested = false;
    /** Connection to the audio cache service. */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        /**
         Get a reference to the cache service and set up its cache files.

         @param name The name of the component.
         @param service Binder of the cache service.
         */
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // Same binder pattern as the player connection: the service is read from the
            // ServiceBinder's serviceRef.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // Checked by onStart to avoid binding twice and by onStop to decide whether to unbind.
            cacheBound = true;

            // The cache file names are passed as fixed strings; the second one carries this
            // activity's name, so this screen uses its own cache data file.
            audioCacheService.setCurrentFile("audio_cache.dat");

            // prefetch is asked for before the sync task starts, so the task runs after this call
            // has returned.
            audioCacheService.prefetch("Radio76619_cache.dat");
            // The sync is started here as well as in refreshList because CacheSyncTask changes
            // nothing without both a playlist and a bound cache service, so whichever of the two
            // arrives second must run it.
            cacheSyncTask = new CacheSyncTask();
            // Runs in the background; onStop cancels it through the cacheSyncTask field.
            cacheSyncTask.execute();
        }

        /**
         Remember that the cache service is no longer bound and drop the pending cache request.

         @param name The name of the component that was connected.
         */
        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Lets onStart bind the cache service again on the next start.
            cacheBound = false;
            // A request made against the lost service is dropped with it.
            pendingCacheRequest = null;
        }
    };
    /**
     * Tracks only the cache binding; the audio binding has its own serviceBound and
     * bindingRequested flags.
     */
    private boolean cacheBound;
    /**
     Blinks the current time by toggling its visibility on each step.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {

        // Each step flips the visibility, so starting from blinkVisible false the view is hidden,
        // shown, hidden and so on; resetBlink shows the view without resetting blinkVisible, so a
        // later blink starts from whichever phase was left.
        @Override
        public final void run() {
            // The view is looked up lazily by setCurrentTimeText, so a step that runs before that
            // lookup does nothing.
            if (currentTimeView != null) {
                // The flag says what this step should do, and is flipped afterwards for the next
                // step.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // Flipped only when the view exists, so missed steps do not shift the phase.
                blinkVisible = !blinkVisible;
            }
        }
    });
    /** Updates the seek bar and current time once a second while playing. */
    private Runnable progressUpdater = new Runnable() {
        // Refreshes the time once and then reschedules itself 1000 ms later only while the player
        // reports isPlaying, so the loop ends by itself when playback pauses or stops;
        // updatePlaybackUi removes any pending run before posting so that only one loop exists.
        @Override
        public final void run() {
            // Without a player there is nothing to show and the loop ends here.
            if (audioService != null) {
                // seekBar is assigned only by resetSeekBar and cleared in onStop, so this branch
                // runs only after a Stopped state has looked the bar up.
                if (seekBar != null) {
                    // -1 from the player means it has no position to report.
                    final int currentPosition = audioService.getCurrentPosition();

                    // A known position moves the bar and is formatted by TimeFormatter for the
                    // time text.
                    if (currentPosition != -1) {
                        // Progress is in the player's position units, the same value that is
                        // formatted below.
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        // -1 is passed to the bar as well; the seek bar clamps progress to its
                        // minimum.
                        seekBar.setProgress(currentPosition);
                        // With no position the time reads "0:00", the same text used by
                        // resetSeekBar and the state handlers.
                        setCurrentTimeText("0:00");
                    }

                    // isPlaying is read after the update, so the last tick before a pause still
                    // shows the final position.
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar; updatePlaybackUi and onStop remove the runnable
                        // through currentTimeView.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar only the time text is updated, by the same rules as
                    // above.
                    final int currentPosition = audioService.getCurrentPosition();

                    // Same -1 convention as the seek bar branch.
                    if (currentPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        // "0:00" for a player with no position.
                        setCurrentTimeText("0:00");
                    }

                    // Same stop condition: once the player is no longer playing, no further run is
                    // posted.
                    if (audioService.isPlaying()) {
                        // setCurrentTimeText has just looked up currentTimeView, so it is used to
                        // post the next step.
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /** Type of player to use for playing audio. */
    private PlayerType playerMode = PlayerType.STREAM;
    /** Toast reused for all short messages. */
    private Toast toast = null;
    /** Screen rotation at creation time. */
    private int screenRotation = -1;
    /** Auto-play the track with the corresponding index, then reset this to -1. */
    private int autoPlayTrack = -1;

    /** Name of the analytics event for this activity. */
    private static String getEventName() {
        // Builds "radio_event" from the lower-cased activity type.
        return "Radio".toLowerCase() + "_event";
    }

    /** Repeat mode given to newly loaded playlists: the current playlist's, else OFF. */
    private Playlist.RepeatMode getDefaultRepeatMode() {
        // Keeps the current playlist's repeat mode when a loaded or expanded playlist replaces it;
        // without a playlist repeat is OFF.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     Update the current track being displayed and the current time with the player's info, but only if this playlist is
     the one the player is using.
     */
    private void updatePlaybackUi() {
        // While the player is busy with another playlist, this screen's title, time and buttons
        // are left alone.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            // A player without a track just shows "0:00"; title and buttons are handled below.
            if (audioService.hasTrack()) {
                // The title is only filled in while trackTitleView is null, which is the case
                // before its first lookup and after playTrack or onStop clear it, so those moments
                // pick up the player's now-playing text.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Same -1 convention as in progressUpdater.
                int currentPosition = audioService.getCurrentPosition();

                // A known position is formatted for the time text; -1 reads "0:00".
                if (currentPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setCurrentTimeText("0:00");
                }

                // The progress loop is started only while playing, and only when the time view
                // exists to post on.
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing first ensures repeated calls (from onStart, the Playing broadcast
                    // and the service connection) never run two loops at once.
                    currentTimeView.removeCallbacks(progressUpdater);
                    // The first loop step runs one second after this direct update.
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                // No track loaded: the time is reset but the title keeps its text.
                setCurrentTimeText("0:00");
            }

            // updatePlayPauseButtons checks the playlist again, so the pause button shows only for
            // this playlist.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     Store the shuffle mode in this playlist, the player's playlist and the preferences. Also show a toast message if
     one is specified.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleModeEnum, final String toastMessage) {
        // The shuffle mode goes into this activity's playlist, the player's playlist object and
        // the preferences, so the next getDefaultShuffleMode call and any later playlist load
        // agree.
        if (playlist != null) {
            // Changing the field's object is enough when it is also the player's copy, as it is
            // after onServiceConnected adopts it.
            playlist.shuffleMode = shuffleModeEnum;
        }

        // Stays null when no player is bound; the player's playlist is then not updated.
        Playlist serializedPlaylist = null;

        if (audioService != null) {
            // The player's playlist may be a different object from this.playlist, so both are
            // updated.
            serializedPlaylist = audioService.getPlaylist();
        }

        if (serializedPlaylist != null) {
            // Written straight into the player's playlist; there is no separate player call for
            // shuffle as there is for repeat.
            serializedPlaylist.shuffleMode = shuffleModeEnum;
        }

        // A named private preference file, separate from the activity preferences that hold the
        // list position.
        final SharedPreferences preferences = getPlaylistPrefs();

        if (preferences != null) {
            // The editor is null-checked although SharedPreferences.edit returns an editor.
            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                // Stored by enum name; getDefaultShuffleMode reads it back with valueOf, so a
                // renamed enum constant would make that lookup throw.
                editor.putString("PLAYLIST_MODE", shuffleModeEnum.name());
                // commit writes synchronously, so the value is on disk before the next toggle
                // reads it.
                editor.commit();
            }
        }

        // Callers from the options menu pass null to change the mode silently; the control buttons
        // pass a message.
        if (toastMessage != null && toastMessage.length() > 0) {
            // Goes through the shared toast, so rapid toggles replace the previous text.
            showToast(toastMessage);
        }
    }

    /**
     Store the repeat mode in the player, this playlist and the preferences. Also show a toast message if one is
     specified.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatModeEnum, final String toastMessage) {
        // Repeat reaches the player through its setRepeatMode call rather than by changing its
        // playlist object, unlike shuffle.
        if (audioService != null) {
            audioService.setRepeatMode(repeatModeEnum);
        }

        // The field's repeat mode is what the repeat control reads to pick the next mode.
        if (playlist != null) {
            playlist.repeatMode = repeatModeEnum;
        }

        // Same preference file as the shuffle mode.
        final SharedPreferences preferences = getPlaylistPrefs();

        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                // Stored by enum name under its own key.
                editor.putString("REPEAT_MODE", repeatModeEnum.name());
                // Synchronous write, as for the shuffle mode.
                editor.commit();
            }
        }

        // Empty or null messages show nothing.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     Build the "listening to" text describing a track, for sharing.

     @param audioItem Item to describe, or null.
     @return Formatted "listening to" text.
     */
    private String getListeningText(final AudioItem audioItem) {
        // A local that shadows the field of the same name; the field holding the title is not
        // changed here.
        String statusText = "";

        // A null item yields an empty text inside the listening_to string.
        if (audioItem != null) {
            final String title = audioItem.title;

            // With a title, the album, artist and year are added in parentheses, each only when
            // non-empty.
            if (title != null && title.length() > 0) {
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;
                // Each part counts only when it is non-null and not empty.
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                // The title always comes first when there is one.
                statusText = title;

                // Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
                // 1999)"; with only an album it gives "Song (Album)".
                if (hasAlbum || hasArtist || hasYear) {
                    statusText += " (";

                    // Parts are joined with ", " in the fixed order album, artist, year.
                    if (hasAlbum) {
                        statusText += album;

                        if (hasArtist) {
                            statusText += ", " + artist;
                        }

                        if (hasYear) {
                            statusText += ", " + year;
                        }
                    } else if (hasArtist) {
                        statusText += artist;

                        if (hasYear) {
                            statusText += ", " + year;
                        }
                    } else if (hasYear) {
                        statusText += year;
                    }

                    // The closing parenthesis is added only when at least one part was written.
                    statusText += ")";
                }

                // The URI is appended only for items that report a shareable URI, separated by one
                // space: "Song (Band) " followed by the URI.
                if (audioItem.hasShareableUri()) {
                    if (statusText.length() > 0) {
                        statusText += " ";
                    }

                    statusText += audioItem.uri;
                }
            } else {
                final String uri = audioItem.uri;

                // A null or empty URI leaves the text empty.
                if (uri != null && uri.length() > 0) {
                    statusText = audioItem.uri;
                }
            }
        }

        // The built text is wrapped in the listening_to resource string in every case.
        return getString(R.string.listening_to, statusText);
    }

    /**
     Make sure the app may write to external storage, asking the user if needed, then set the track as ringtone,
     notification sound or alarm sound.

     @param noticeType 1 for ringtone, 2 for notification sound, 3 for alarm sound.
     @param audioItemId Index of the track.
     */
    private void requestRingtonePermission(final int noticeType, final int audioItemId) {
        // Captured so the anonymous listener below can pass the activity, since this inside the
        // listener refers to the listener.
        final Radio76619 app = this;

        // Kept in fields because the answer comes later in onRequestPermissionsResult or
        // onActivityResult; every path that ends the request sets both back to -1.
        permissionRequestType = noticeType;
        permissionRequestIndex = audioItemId;

        // Only the storage permission is checked here; the write settings permission has already
        // been handled by the caller.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the user sees an explanation and confirms
            // before the system dialog appears.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why we need the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                // The same listener serves both buttons of showConfirmDialog, so
                                // which tells OK from cancel.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the notice type 1, 2 or 3, which
                                        // onRequestPermissionsResult maps back to a ringtone type.
                                        ActivityCompat.requestPermissions(app,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestType);

                                        break;
                                    // Cancel button: the pending request is dropped.
                                    default:
                                        permissionRequestType = -1;
                                        permissionRequestIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                // Dismissing the dialog drops the request the same way as the
                                // cancel button.
                                permissionRequestType = -1;
                                permissionRequestIndex = -1;
                            }
                        });
            } else {
                // Asked directly without a rationale; the notice type is again the request code.
                ActivityCompat.requestPermissions(this, new
                        String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, noticeType);
            }
        } else {
            // Permission already granted: the ringtone is set now, mapping 1, 2 and 3 to the
            // RingtoneManager types for ringtone, notification and alarm.
            switch (noticeType) {
                case 1:
                    setRingtone(audioItemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(audioItemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    // RingtoneManager.TYPE_ALARM has the value 4, which is why the ringtone type
                    // and the notice type differ only for alarms.
                    setRingtone(audioItemId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Reset on this path too, since no callback will follow; other notice types reach this
            // reset without any action.
            permissionRequestType = -1;
            permissionRequestIndex = -1;
        }
    }

    /**
     Ask the playlist manager service to load the saved playlist.

     @param maxAgeMillisecs Maximum age in milliseconds of the saved playlist.
     */
    private void loadPlaylist(final long maxAgeMillisecs) {
        // The manager's answer arrives as one of the broadcasts registered in onStart;
        // PLAYLIST_NOT_LOADED makes PlaylistManagerReceiver call expandPlaylist instead.
        final Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio76619.PlaylistManager.action.LOAD", null,
                this, Radio76619_PlaylistManager.class);

        // The same file name is used by expandPlaylist and savePlaylist, so load, expand and save
        // all work on one file.
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76619_playlist.json");
        // onCreate passes 0 while a track info lookup is pending or its dialog is shown, otherwise
        // 86,400,000 ms (24 hours), as does onRestart.
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        // Started as a service command; nothing here waits for the result.
        startService(intent);
    }

    /** Fill in the track info from the item and its Shoutcast info, and display the dialog. */
    private void showTrackInfoDialog(final AudioItem audioItem, final StreamInfo shoutcastInfo) {
        // The lookup has finished, so neither the task nor the pending item needs to be kept,
        // canceled or saved any more.
        infoTask = null;
        pendingItem = null;

        // The dialog work is posted through the handler so it runs on the main thread whichever
        // thread delivers the result.
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            // The progress dialog (id 3) is removed, not just dismissed, so the
                            // next showDialog(3) builds it anew and onPrepareDialog starts a fresh
                            // lookup.
                            removeDialog(3);

                            // Fills the trackInfo fields that onPrepareDialog reads for dialog 2.
                            populateTrackInfo(audioItem, shoutcastInfo);

                            // New content starts at the top; onPrepareDialog scrolls to this
                            // value.
                            trackInfoScrollY = 0;
                            // Set before showDialog so onPrepareDialog fills the views and
                            // onSaveInstanceState keeps the dialog across recreation.
                            showingTrackInfo = true;

                            showDialog(2);
                            isNewHtml(audioItem.uri);
                        }
                    });
        }
    }

    /** Fill in the pending track info from the item and its Shoutcast info. */
    private void populateTrackInfo(final AudioItem audioItem, final StreamInfo shoutcastInfo) {
        // Stream metadata goes into the title and into a multi-line status text; without it only
        // the item's own title and description are used.
        String shoutcastString;

        // The empty result is recognised by reference comparison with StreamInfo.empty(), so only
        // that exact object counts as empty.
        if (shoutcastInfo != null && shoutcastInfo != StreamInfo.empty()) {
            // The platform line separator joins all lines below.
            final String newline = System.getProperty("line.separator");

            // Example: item title "Station" and song title "Tune" give "Station", two line breaks,
            // then "Tune".
            if (shoutcastInfo.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + newline + newline + shoutcastInfo.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }

            // One line each for online or offline (status other than 0 counts as online), current
            // and unique listeners, peak listeners, maximum listeners and bitrate, all filled into
            // resource format strings.
            shoutcastString = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + newline + getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcastInfo.currentListeners),
                    Integer.valueOf(shoutcastInfo.uniqueListeners))
                    + newline + getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners))
                    + newline + getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners))
                    + newline + getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate));
        } else {
            // No metadata: the metadata text is empty, so onPrepareDialog hides that row.
            trackInfoTitle = audioItem.title;
            shoutcastString = "";
        }

        trackInfoShoutcast = shoutcastString;

        // Streams carry no artist, album or year, so these rows are blanked and hidden in the
        // dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        // The description comes from the playlist item in every case.
        trackInfoDescription = audioItem.description;
    }

    /** Show a confirmation dialog with the given question and listeners. */
    private void showConfirmDialog(final String confirmationQuestion, final
    DialogInterface.OnClickListener okClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons get the same click listener, which must switch on the button id; a
        // dismissal without a button goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(confirmationQuestion)
                .setPositiveButton(android.R.string.ok, okClickListener)
                .setNegativeButton(android.R.string.cancel, okClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     Show the pause button while this playlist is playing, and the play button otherwise.

     @param isPlaying Whether the player is playing.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        // A playing player counts only if it is playing this playlist, so another playlist's
        // playback shows the play button here.
        final boolean useIsPlaying = isPlaying && isPlayingCurrentPlaylist();

        // Looked up lazily in case this runs before onCreate's lookup or before the controls are
        // inflated.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            // Exactly one of the two buttons is visible; the hidden one is GONE so it takes no
            // space.
            if (useIsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Same lazy lookup for the pause button.
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (useIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     Whether a URI was given and is not the last one whose metadata could not be retrieved.

     @param infoUri The URI for which to get info.
     @return True if the URI is not null and not the last failed one.
     */
    private boolean isNewHtml(final String infoUri) {
        // String.equals with a null lastBadHtml is false, so before any failure every non-null URI
        // counts as new.
        return infoUri != null && !infoUri.equals(lastBadHtml);
    }

    /**
     Ask the user to allow the app to modify the system settings.

     @param noticeType 1 for ringtone, 2 for notification sound, 3 for alarm sound.
     @param audioItemId Index of the track.
     */
    private void requestWriteSettingsPermission(final int noticeType, final int audioItemId) {
        // Stored so onActivityResult can continue the request after the system settings screen
        // returns.
        permissionRequestType = noticeType;
        permissionRequestIndex = audioItemId;

        // There is no system permission dialog for this setting; the user is sent to the settings
        // screen after confirming.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen where the user allows this app to modify
                                // system settings.
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                // The package URI takes the user straight to this app's entry.
                                intent.setData(Uri.parse("package:com.dorvavia.Disco.Radio"));

                                // Request code 50 is what onActivityResult checks to continue with
                                // the storage permission.
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                // Cancel drops the pending request.
                                permissionRequestType = -1;
                                permissionRequestIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // Dismissal drops the pending request.
                        permissionRequestType = -1;
                        permissionRequestIndex = -1;
                    }
                });
    }

    /**
     Hand a newly loaded playlist to the player, keeping the player's current track and playback state when the player
     was using the same playlist.

     @param playlist Newly loaded playlist.
     */
    private void syncPlaylist(final Playlist playlist) {
        // Nothing is handed over without a player or a playlist.
        if (audioService != null && playlist != null) {
            // A player without a playlist simply receives the new one at the end.
            final Playlist serializedPlaylist = audioService.getPlaylist();

            if (serializedPlaylist != null) {
                Playlist.ensureInitialized();

                // The parameter shadows the field, so this compares the player's playlist with
                // this.playlist; PlaylistManagerReceiver assigns the field before calling, so both
                // names then hold the new playlist.
                if (!serializedPlaylist.isEqualTo(this.playlist)) {
                    // A different playlist in the player is left untouched and the method returns
                    // without calling setPlaylist.
                    if (!serializedPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    // The player's index is trusted only while it still points at the item the
                    // player is playing.
                    int newCurrentIndex = serializedPlaylist.getCurrentIndex();

                    // Otherwise the player's current item is looked up in the new playlist, first
                    // as an item and then by URI; example: index -1 with current item X, and X
                    // found at 4 in the new playlist, gives index 4.
                    if (newCurrentIndex == -1 || !AudioItem.areSame(serializedPlaylist.getItem(newCurrentIndex),
                            audioService.getCurrentItem())) {
                        // Look up the player's current item in the new playlist.
                        final AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            newCurrentIndex = playlist.indexOf(currentItem);

                            if (newCurrentIndex == -1) {
                                newCurrentIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            // No current item in the player means no current index to carry over.
                            newCurrentIndex = -1;
                        }
                    }

                    // An index that was not found (-1) or is out of range leaves the new
                    // playlist's own index as it was.
                    if (playlist.isValidIndex(newCurrentIndex)) {
                        playlist.setCurrentIndex(newCurrentIndex);
                    }
                }

                // The new playlist takes over the player's playback state, so the list shows the
                // same state after the handover.
                playlist.playbackState = audioService.getPlaybackState();
            }

            // Reached also when the player had no playlist; the early return above is the only way
            // to skip it.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /** Make a toast, using the same instance and replacing any previous text if it is still there. */
    private void showToast(final String message) {
        // Null or empty messages show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // One Toast is created once and reused, so quick successive messages replace each
                // other instead of queueing.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                // Replacing the text and calling show again keeps the toast visible with the
                // newest message.
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     Apply a color to the play, pause and stop buttons and the track title and time texts, and calculate a secondary
     color from the toolbar theme.

     @param color Color to use, or -1 to use the primary color of the toolbar theme.
     */
    private void applyToolbarColor(int color) {
        // -1 asks for the toolbar theme's text color; an opaque white passed in is the same int
        // value, -1, and is handled the same way.
        if (color == -1) {
            final int theme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);

            // If the theme attribute does not resolve, toolbarColor keeps its earlier value,
            // initially 0xDFFFFFFF.
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                this.toolbarColor = color;
            }
        } else {
            // An explicit color, such as the swatch color from onToolbarSwatchReady, is used as it
            // is.
            this.toolbarColor = color;
        }

        // The secondary color defaults to the control color and is replaced by the theme's accent
        // color when the theme resolves.
        secondaryColor = this.toolbarColor;

        final int theme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);

        if (theme != 0) {
            // toolbarColor is passed along to getAccentColor together with the themed context.
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), this.toolbarColor);
        }

        ImageView img = (ImageView) findViewById(R.id.play);

        if (img != null) {
            // SRC_IN paints the icon's shape entirely in the given color, whatever its own colors
            // were.
            img.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.pause);

        if (img != null) {
            img.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);

        if (text != null) {
            // Texts use the same color as the icons so the control bar reads as one color.
            text.setTextColor(this.toolbarColor);
        }

        text = (TextView) findViewById(R.id.time_current);

        if (text != null) {
            text.setTextColor(this.toolbarColor);
        }

        img = (ImageView) findViewById(R.id.stop);

        if (img != null) {
            img.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     Set a track as ringtone, notification sound or alarm sound through the {@link SetRingtoneService}.

     @param audioItemId Index of the track.
     @param ringtoneType 1 for ringtone, 2 for notification sound, 4 for alarm sound.
     */
    private void setRingtone(final int audioItemId, final int ringtoneType) {
        // The checks run in order: storage mounted, playlist present, valid index, not a live
        // stream, and for ringtones a phone radio; each failure ends with a long toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;

                // An invalid index leaves audioItem null and leads to the could-not-get-item
                // toast.
                if (playlist.isValidIndex(audioItemId)) {
                    audioItem = playlist.getItem(audioItemId);
                }

                if (audioItem != null) {
                    // Live streams have no file that could become a sound.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // isMobileNetwork checks for a phone radio, so only ringtones are refused on
                    // devices without one; notification and alarm sounds go on.
                    if (!isMobileNetwork() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The work is done by SetRingtoneService; its RINGTONE_SET and ERROR
                    // broadcasts go to SetRingtoneReceiver.
                    final Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_ITEM", audioItem);
                    // The playlist folder is passed with the item so that the service receives the
                    // folder together with the item.
                    intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    // The RingtoneManager type, 1, 2 or 4, not the notice type.
                    intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            // Reached when no playlist has been loaded yet.
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Shown when external storage is not mounted; the message names the kind of sound.
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /** Display name of a ringtone type: 1 for ringtone, 2 for notification sound, 4 for alarm sound. */
    private String getRingtoneTypeName(final int ringtoneType) {
        // Only the three RingtoneManager types map to names; any other value throws
        // IllegalArgumentException, and the callers in this class pass only those three.
        int nameId;

        // Alarm is tested first, then the switch handles ringtone and notification.
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameId = R.string.alarm_sound;
        }

        return getString(nameId);
    }

    /**
     Ask the playlist manager service to expand the playlist from the track resources and save it.
     */
    private void expandPlaylist() {
        // Asks the manager service to build the playlist from four resource arrays and to save it
        // afterwards; the result comes back as PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING.
        final Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio76619.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio76619_PlaylistManager.class);
        // An empty template playlist carrying name, source, modes and id is built here and
        // published as the manager's current playlist before the service starts.
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.name = "Radio76619/radio_playlist_404187_432666_76619";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // Shuffle comes from the saved preference; repeat is set OFF here, and
        // PlaylistManagerReceiver later replaces it with the previous playlist's repeat mode.
        builder.shuffleMode = getDefaultShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // onCreate gives its in-memory playlist the same class-name id, so playlists built either
        // way carry the same id.
        builder.id = getClass().getName();
        // Published before startService so that the manager's current playlist is already set when
        // the expand command is handled.
        Radio76619_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio76619_track_files);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio76619_track_titles);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio76619_track_descriptions);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio76619_track_types);
        // Same file name as loadPlaylist and savePlaylist.
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76619_playlist.json");
        // The expanded playlist is saved, so the next load can use it.
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The refresh action shows progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // stops it.
        startRefreshProgress();
    }

    /**
     Show the playlist in the list, scroll to the saved position and start any pending auto play.
     */
    private void refreshList() {
        // Without the list view there is nothing to show and no auto play is attempted.
        if (recyclerView == null) {
            return;
        }

        // The first call installs the adapter with this activity as item click and context menu
        // listener; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio76619));
        } else {
            final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences(0) opens this activity's private preferences, where saveListPosition
        // stores the first fully visible row.
        final SharedPreferences preferences = getPreferences(0);

        if (preferences != null) {
            // Defaults to the top row when nothing was saved.
            final int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Runs the cache sync again for the new playlist when the cache service is already bound;
        // otherwise the cache connection starts it.
        if (audioCacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        // Auto play needs both the playlist and the player; if the player is not bound yet,
        // onServiceConnected handles it instead.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // && binds tighter than ||, so this plays when the player is stopped, or paused on
                // a different playlist; a playing player, or one paused on this playlist, is never
                // interrupted.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }

                // Cleared even when nothing was played, so the request is used up by the first
                // attempt.
                autoPlayTrack = -1;
            } else {
                // No pending request of either kind: nothing more to do.
                if (!autoPlayFirst) {
                    return;
                }

                final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Same condition as above, for the first track.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }

            // Cleared after either request so neither repeats on a later refresh.
            autoPlayFirst = false;
        }
    }

    /** Preferences in which the playlist modes are stored. */
    private SharedPreferences getPlaylistPrefs() {
        // Private to the app; shared by setShuffleMode, setRepeatMode and getDefaultShuffleMode.
        return getSharedPreferences("com.dorvavia.Disco.Radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /** Shuffle mode given to new playlists. */
    private Playlist.ShuffleMode getDefaultShuffleMode() {
        // The preference wins over the playlist and the player; valueOf throws
        // IllegalArgumentException if the stored name matches no ShuffleMode constant.
        String savedMode = getPlaylistPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        // Fallback order without a preference: this playlist's mode, then the player's, then
        // SEQUENTIAL.
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }

            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /** Save the list position, the playback state and the current track to the preferences. */
    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example with an empty list, and is stored as
            // 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == -1) {
                position = 0;
            }

            // The same activity preferences that refreshList reads the list index from.
            final SharedPreferences preferences = getPreferences(0);

            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", position);

                    // The playback state name and current index are written alongside the list
                    // position when a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // Written synchronously, as onPause may be followed by the process being
                    // stopped.
                    editor.commit();
                }
            }
        }
    }

    /** Whether the player is using this activity's playlist. */
    private boolean isPlayingCurrentPlaylist() {
        // The central test used throughout: the player is bound, a playlist exists and the
        // player's playlist is the same playlist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /** Stop blinking and show the current time. */
    private void resetBlink() {
        if (blinkController != null && currentTimeView != null) {
            // Stops the steps first so none can hide the view after it is made visible.
            blinkController.stop();
            // The time ends up visible however the blink phase stood.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** Whether the app may modify the system settings. */
    private boolean canWriteSettings() {
        // From Android 6.0 (API 23) the user must allow modifying system settings; before that the
        // permission is granted at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /** Whether the device has a phone radio. */
    private boolean isMobileNetwork() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Devices with no TelephonyManager count as having a phone radio; PHONE_TYPE_NONE means no
        // radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /** Start the refresh progress on the refresh action, or remember to do so once the action exists. */
    private void startRefreshProgress() {
        boolean startLater;

        // With the menu built, the refresh item's action view is expanded now.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        } else {
            // Before onCreateOptionsMenu runs there is no item, so progressActive stays true and
            // the menu starts the progress once it exists.
            startLater = true;
        }

        // True only while the progress is waiting for the menu.
        progressActive = startLater;
    }

    /** Reset the seek bar and the current time. */
    private void resetSeekBar() {
        if (seekBar == null) {
            // The only place seekBar is looked up, so progressUpdater and the position broadcast
            // use the bar only after a reset.
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            // Zero progress goes with the "0:00" text set below.
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /** Stop the refresh progress on the refresh action. */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            // Collapsing the action view ends the progress display.
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Cleared so a later menu build does not start the progress again.
        progressActive = false;
    }

    /**
     Save the playlist through the playlist manager service.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio76619.PlaylistManager.action.SAVE", null,
                this, Radio76619_PlaylistManager.class);

        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76619_playlist.json");
        // The service saves the manager's current playlist, so it is published before the command
        // starts.
        Radio76619_PlaylistManager.setCurrentPlaylist(playlist);

        // The PLAYLIST_SAVED answer needs no handling in PlaylistManagerReceiver.
        startService(intent);
    }

    /** Let the current time blink. */
    private void stopBlinkRestore() {
        if (blinkController != null) {
            // Starts the BlinkTimer, whose steps toggle the current time's visibility; called for
            // a paused player.
            blinkController.start();
        }
    }

    /** Whether the cache service has the given local file. */
    private boolean hasLocalFile(final String localFile) {
        // Called from CacheSyncTask on a background thread; the file path comes from the cache
        // service and existence is checked on disk, with null or empty names counting as absent.
        return audioCacheService != null && localFile != null && localFile.length() > 0
                && new File(audioCacheService.getFilePath(localFile)).exists();
    }

    /**
     Handler for messages from {@link SetRingtoneService}.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         @param context Context within which the receiver is running.
         @param intent Intent used to trigger this method call.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Both registered actions, RINGTONE_SET and ERROR, reach this method, and neither
            // changes the activity's state.
            final String action = intent.getAction();

            if (!"com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dorvavia.Disco.Radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /** Read messages from the player and update the user interface accordingly. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         Handle a player message, such as a state, position, now-playing text or error.

         @param context Context within which the receiver is running.
         @param intent Intent used to trigger this method call.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Each action below updates a different part of the screen; unknown actions fall
            // through all branches.
            final String action = intent.getAction();

            // Only react while this playlist is the one the player is using.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // The state extra holds a PlaybackState name; valueOf throws for a missing (null) or
            // unknown name.
            if ("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED".equals(action)) {
                final String playbackStateString = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.STATE");

                intent.getIntExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(playbackStateString)) {
                    // Preparing counts as playing for the buttons, so the pause button shows while
                    // the player prepares; the blink stops and the time starts at "0:00".
                    case Preparing:
                        if (audioService != null) {
                            // The title is taken from the player because a new track is about to
                            // start.
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        resetBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    // The seek bar and time go back to zero and the play button returns.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetBlink();

                        // The title is cleared unless it already shows the no-track text, so that
                        // text is kept on a stopped player.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    case Playing:
                        // updatePlaybackUi also restarts the once-a-second progress loop.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        // Paused shows the play button and makes the current time blink.
                        updatePlayPauseButtons(false);
                        stopBlinkRestore();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so rows can reflect the player's state;
                // recyclerView is set in onCreate, before onStart registers this receiver.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0 and shows "0:00"-style time through
                    // TimeFormatter.
                    final int seekPosition = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    final int seekPosition = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
                    // Without a seek bar only the time text follows the position.
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT");

                // An empty or missing text shows the no-track string.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    // Clear the title of a stopped player.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Example: player stopped and the title showing "Song A" gives an empty
                        // title; if the title already shows the no-track text, the new text is
                        // shown unchanged.
                        nowPlayingText = "";
                    }
                }

                // setTrackTitle also stores the text in statusText, which the Stopped checks
                // compare against.
                setTrackTitle(nowPlayingText);
            } else if ("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do on a track change.
            } else if ("com.dorvavia.Disco.Radio.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE");

                // A missing message leaves the current title as it is.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     Show the current time text.

     @param newText New text of the current time view.
     */
    private void setCurrentTimeText(final String newText) {
        // Looked up lazily; unlike trackTitleView and seekBar, onStop does not clear this
        // reference.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            // Without a time view in the layout the text is silently dropped.
            currentTimeView.setText(newText);
        }
    }

    /**
     Play the audio track that has the specified index in the playlist.

     @param audioItemId Zero-based index of the list item to play.
     */
    private void playTrack(final int audioItemId) {
        if (playlist != null) {
            // The current index is set even when no matching item is found below, so the list
            // shows the selection anyway.
            playlist.setCurrentIndex(audioItemId);
        }

        // The item is taken from the adapter, so the track is played only once the list has been
        // shown by refreshList.
        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;

        if (adapter != null) {
            audioItem = adapter.getItem(audioItemId);
        }

        // Both an item and a player are needed; without a player nothing starts.
        if (audioItem != null && audioService != null) {
            // The player gets this playlist before the play command so the index refers to it.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlayOnLoad(false);

            // The play command goes through startService so the service keeps running after this
            // activity unbinds.
            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            // The zero-based index of the item to play.
            playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", audioItemId);

            startService(playIntent);

            // Cleared so the next updatePlaybackUi looks the view up again and shows the player's
            // now-playing text.
            trackTitleView = null;

            // If not bound, the same intent is bound; bindingRequested keeps onStart from binding
            // again, and onServiceConnected then updates the screen.
            if (!serviceBound) {
                bindingRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Already bound: the screen is refreshed at once.
                updatePlaybackUi();
            }
        }
    }

    /** Show the track title and remember it. */
    private void setTrackTitle(final String newText) {
        // Remembered even when no view exists, so onSaveInstanceState and the no-track comparisons
        // see the last title.
        statusText = newText;

        if (trackTitleView == null) {
            // Looked up again after playTrack or onStop cleared the reference.
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(newText);
        }
    }

    /**
     Handle a click on the play, pause, stop, previous, next, shuffle or repeat control.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();

            // Play hands this playlist to the player and resumes at its current index, or 0
            // without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    final Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());

                    playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    // The player type travels in the intent as well as in the playerType field.
                    playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop are sent to the player whichever playlist it is using.
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the player uses this playlist, previous and next are player commands.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }

                // Otherwise only the playlist's current index moves and the list is redrawn;
                // nothing starts playing.
                if (playlist != null) {
                    playlist.previous();

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                    return;
                }

                // Without a playlist there is nothing to move through.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }

                if (playlist != null) {
                    // The advance is marked MANUAL because the user asked for it.
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                    return;
                }

                // Same message as for previous.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the saved mode through getDefaultShuffleMode: SEQUENTIAL
                // becomes SHUFFLE and any other mode becomes SEQUENTIAL.
                if (getDefaultShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF.
                final Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                // Each click moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
                // with a toast for the new mode.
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
    }

    /**
     Handle the result of a context menu selection.

     @param item The menu item that was selected.

     @return Whether the selection was handled.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The context menu uses the track index as item id and an action code as group id; an item
        // id of -1 goes to the superclass.
        final int itemId = item.getItemId();

        if (itemId != -1) {
            final int groupId = item.getGroupId();

            // Group 6 is the track info entry added in onCreateItemContextMenu; all other groups
            // are handled by the switch.
            if (groupId != 6) {
                Intent playIntent;
                // Whether the selection is reported for analytics.
                boolean apply = false;

                switch (groupId) {
                    case 1:
                    case 2:
                    case 3:
                        // Groups 1 to 3 are the notice types and act only when the matching flag
                        // is on; with the field defaults, all three off, they do nothing.
                        if (ringtoneEnabled && groupId == 1 || notificationEnabled && groupId == 2
                                || alarmEnabled && groupId == 3) {
                            // Write settings come first; once granted, the storage permission is
                            // handled by requestRingtonePermission.
                            if (canWriteSettings()) {
                                requestRingtonePermission(groupId, itemId);
                            } else {
                                requestWriteSettingsPermission(groupId, itemId);
                            }
                        }

                        break;
                    case 4:
                        // Sharing needs the share flag, a playlist and an item at this index.
                        if (shareEnabled) {
                            Intent shareIntent = null;

                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(itemId);

                                if (audioItem != null) {
                                    String statusText = getListeningText(audioItem);

                                    // An empty text falls back to the station name chosen by
                                    // accentColor.
                                    if (statusText.length() == 0) {
                                        statusText = getString(R.string.listening_to,
                                                StationNames.getName(this, accentColor));
                                    }

                                    // A plain text ACTION_SEND lets the user pick any app that
                                    // accepts text.
                                    shareIntent = new Intent(Intent.ACTION_SEND);

                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, statusText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }

                        break;
                    case 11:
                        // Download the track and play it when done.
                        if (playlist != null) {
                            // Only downloadable items that are not live streams can be downloaded
                            // and played.
                            AudioItem audioItem = playlist.getItem(itemId);

                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Two different ids are used for the two PendingIntents below,
                                // since PendingIntents with the same request code and matching
                                // intents would be the same object.
                                final int requestId = IdGenerator.next();
                                final Playlist currentPlaylist = playlist;
                                final String title = audioItem.title;

                                // This play intent is not sent now; it is wrapped in a
                                // PendingIntent and fired once the download completes.
                                playIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.PLAY", null, this,
                                        AudioService.class);
                                playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);

                                if (currentPlaylist != null) {
                                    // The playlist id lets the play command be matched to this
                                    // playlist.
                                    playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }

                                // The manager's action prefix travels with the play intent.
                                playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio76619_PlaylistManager.getActionPrefix());

                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TITLE", title);
                                }

                                final Intent loadIntent = Radio76619_PlaylistManager.createLoadIntent(this,
                                        "Radio76619_playlist.json");

                                // A PendingIntent that reloads this playlist's file travels with
                                // the play command.
                                playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                // Flags 0: a matching existing PendingIntent is reused and its
                                // extras kept.
                                final PendingIntent pendingIntent = PendingIntent.getService(this, requestId,
                                        playIntent, 0);

                                if (pendingIntent != null) {
                                    // A bound cache service downloads directly; otherwise a
                                    // DOWNLOAD command with the play PendingIntent is sent to the
                                    // service.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        final Intent downloadIntent = new Intent(
                                                "com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);

                                        downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI",
                                                audioItem.uri);
                                        // AUTOPLAY true makes the service fire AUTOPLAY_INTENT
                                        // after the download.
                                        downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        startService(downloadIntent);
                                    }

                                    // Only a successfully started download is reported for
                                    // analytics.
                                    apply = true;
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }

                        break;
                    case 12:
                        // Queue the track for download.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);

                            // Queuing uses the same downloadable and not-a-live-stream test as
                            // download-and-play.
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    // Added to the download queue; nothing plays afterwards.
                                    audioCacheService.enqueueDownload(audioItem.uri);
                                } else {
                                    playIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    playIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
                                    // AUTOPLAY false: the file is only stored.
                                    playIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false);
                                    startService(playIntent);
                                }
                            }
                        }

                        break;
                    case 13:
                        // Canceling needs the bound cache service; without it the request is
                        // dropped silently.
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(itemId);

                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }

                        break;
                    case 14:
                    case 15:
                        // Both groups play the chosen track and count for analytics.
                        playTrack(itemId);
                        apply = true;

                        break;
                    case 16:
                        // Pause track.
                        if (audioService != null && playlist != null
                                && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))) {
                            audioService.playerType = 3;
                            audioService.setAutoPlayOnLoad(false);
                            playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(playIntent);
                        }

                        break;
                    case 17:
                        // Stop track.
                        if (audioService != null && playlist != null
                                && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))) {
                            audioService.playerType = 3;
                            audioService.setAutoPlayOnLoad(false);
                            playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(playIntent);
                        }

                        break;
                    case 18:
                        // Start track over from zero.
                        if (audioService != null && playlist != null) {
                            boolean changed = false;

                            // The current track of this playlist restarts through replay and its
                            // saved progress is reset; any other item only has its saved progress
                            // set to 0, which needs the cache service.
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlayOnLoad(false);
                                audioService.replay();

                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                                }

                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                                changed = true;
                            }

                            // The list is redrawn only when something was reset.
                            if (changed) {
                                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }

                        break;
                    case 19:
                        // Delete the cached file.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);

                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    // A bound cache service deletes the file directly; otherwise a
                                    // DELETE command is sent to the service.
                                    audioCacheService.deleteItem(audioItem.uri);
                                } else {
                                    playIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    playIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
                                    startService(playIntent);
                                }
                            }
                        }

                        break;
                    default:
                        // Unknown groups are left to the superclass and bypass the analytics step.
                        return super.onContextItemSelected(item);
                }

                // Analytics run only for play and download-and-play.
                if (apply) {
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);

                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // The item is stored for onPrepareDialog, which starts the lookup when the
                    // progress dialog (id 3) is shown.
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }

            // Every item with a valid id is reported as handled, including ignored ones.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     Build the activity.

     @param savedState Data stored upon the latest pausing of the activity, or null if there is none available.
     */
    @Override
    public void onCreate(final Bundle savedState) {
        super.onCreate(savedState);

        // The local broadcast manager is used by onStart and onStop to register and unregister the
        // three receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio76619_activity_title);

        // The control bar is a ViewStub in the main layout that is filled with the radio controls
        // layout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlsStub != null) {
            // View.NO_ID lets the inflated layout keep its own root id.
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);

            // inflate replaces the stub in the view tree with the controls layout.
            final View inflated = controlsStub.inflate();

            if (inflated == null) {
                // If nothing was inflated, the stub is hidden so it takes no space.
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Set the "on click" listeners for the button controls after inflating.
        if (playButton == null) {
            // Only play, pause and stop get this activity as click listener here.
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The list is expected in the layout; the calls below do not check it for null.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when rows change.
        recyclerView.setHasFixedSize(true);

        // A vertical list; saveListPosition and refreshList use this manager to save and restore
        // the scroll position.
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // A default station index is picked once; it is used for the fallback share text.
        if (accentColor == -1) {
            accentColor = StationNames.getDefaultIndex(this);
        }

        // A restored pending track info lookup later makes loadPlaylist ask for a playlist of age
        // 0.
        boolean playing = false;

        // Each restored value pairs with a key written in onSaveInstanceState, including the
        // LastBad7Html key as spelled there.
        if (savedState != null) {
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            // A pending lookup survives recreation, so the progress dialog can restart it.
            playing = pendingItem != null;
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedState.getString("TrackInfoArtist");
            trackInfoYear =
                    savedState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            // The restored title is shown at once instead of waiting for the player.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // A refresh progress that was waiting for the menu is restarted when the menu is
            // built.
            progressActive = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();

        // The AutoPlayTrack extra is read only on a fresh start, so recreating the activity does
        // not play again.
        if (intent != null && savedState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Auto play of the first track is off for this screen.
        autoPlayFirst = false;

        // If the manager service is already loading, its broadcast will bring the playlist;
        // otherwise this activity starts the load or builds the playlist.
        if (!Radio76619_PlaylistManager.isLoading(this)) {
            // Whether the playlist can be expanded is decided from the track types and files
            // arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio76619_track_types,
                    R.array.Radio76619_track_files);

            if (playlistExpandable) {
                // The refresh action is offered only for expandable playlists.
                needRefreshAction = true;
                loadPlaylist(playing || showingTrackInfo ? 0L : 86400000L);
            } else {
                // A playlist that cannot be expanded is built in memory from the four resource
                // arrays and shown at once.
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.name = "Radio76619/radio_playlist_404187_432666_76619";

                final Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this, R.array.Radio76619_track_files,
                        R.array.Radio76619_track_titles,
                        R.array.Radio76619_track_descriptions,
                        R.array.Radio76619_track_types);

                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getDefaultShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as playlist id, as in expandPlaylist.
                tracksBuilder.id = getClass().getName();

                playlist = tracksBuilder.build();

                // Shows the list and starts any pending auto play if the player is already bound.
                refreshList();
            }
        } else {
            // On a fresh start while loading, the expandable flag is computed; after recreation it
            // was restored from the saved state.
            if (savedState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio76619_track_types,
                        R.array.Radio76619_track_files);

                needRefreshAction = playlistExpandable;
            }

            // A running expansion shows the refresh progress, started later if the menu does not
            // exist yet.
            if (Radio76619_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // The volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            // The display rotation at creation is stored in screenRotation.
            screenRotation = display.getRotation();
        }

        // Initial colors come from the toolbar theme; onToolbarSwatchReady may recolor later.
        applyToolbarColor(-1);
    }

    /**
     Create the track info dialog (2) or the progress dialog shown while getting track info (3).

     @param dialogId Id of the dialog.

     @return New dialog of the requested type.
     */
    @Override
    protected Dialog onCreateDialog(final int dialogId) {
        // Two managed dialogs are built here: 2 is the track info dialog and 3 the indeterminate
        // progress dialog shown during the lookup.
        Dialog dialog;

        switch (dialogId) {
            case 2:
                // The inflated view is kept for onPrepareDialog to fill and for
                // onSaveInstanceState to read the scroll position from.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                // OK and cancel clear the flag so the dialog is not shown again
                                // after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Canceling the progress dialog cancels the running lookup, forgets the pending
                // item and removes the dialog so it is rebuilt next time.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // If no task is stored, canceling only closes the dialog.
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
            default:
                // Other ids are left to the superclass.
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    /**
     Build the options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();

        // The menu resource holds both the share and the refresh items; whichever is not wanted is
        // removed.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // A visible share item is always shown as an action with the share icon.
        if (shareMenuVisible) {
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

        // The refresh item is kept and remembered only for expandable playlists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // A progress that started before the menu existed is started now.
            if (progressActive) {
                startRefreshProgress();
            }
        } else {
            // Cleared so startRefreshProgress does not use an item that is no longer in the menu.
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /** Load the ad once ads may be loaded. */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Same content ad call as in onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /** Destroy the activity. */
    @Override
    protected void onDestroy() {
        // A running track info lookup is canceled so it does not open dialogs after the activity
        // is gone.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        // Cleared only here; onStop keeps the reference, which onStart uses for its first update.
        audioService = null;

        super.onDestroy();
    }

    /**
     Handle the result of an options menu selection.

     @param item The menu item that was selected.

     @return Whether the selection was handled.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Items handled here return true; apply false passes the item on to the superclass as
        // well.
        final int itemId = item.getItemId();
        boolean apply;

        switch (itemId) {
            case R.id.goto_current_track:
                // The go to current track item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                apply = true;
                break;

            case R.id.refresh:
                // The list position is saved first so refreshList can scroll back to it after the
                // expansion.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                apply = true;
                break;

            case R.id.repeat_mode_all:
                // The repeat items need a playlist; without one the item goes to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    apply = true;
                    break;
                }

                apply = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    apply = true;
                    break;
                }

                apply = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    apply = true;
                    break;
                }

                apply = false;
                break;

            case R.id.share:
                // Share text describing the current track.
                String statusText = "";

                // The player's now-playing text is preferred, unless it is the no-track text, with
                // the current item's shareable URI appended.
                if (audioService != null && audioService.hasTrack()) {
                    final String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        statusText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (statusText.length() > 0) {
                            statusText += " ";
                        }

                        statusText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a player track, the playlist's current item is described by
                    // getListeningText.
                    statusText = getListeningText(playlist.getCurrentItem());
                }

                if (statusText.length() == 0) {
                    // Example: nothing playing and no current item gives the listening text for
                    // the station name chosen by accentColor.
                    statusText = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                }

                final Intent sharingIntent = new Intent(Intent.ACTION_SEND);

                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, statusText);
                // A plain text chooser, the same as for the context menu share.
                startActivity(sharingIntent);

                apply = true;
                break;

            case R.id.shuffle_mode_off:
                // The mode is changed silently, and the superclass also receives the item since
                // apply is false.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                apply = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                apply = false;
                break;

            case R.id.stop:
                // Stop is sent only to a bound player, but the item counts as handled either way.
                if (audioService != null) {
                    final Intent playIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());

                    startService(playIntent);
                }

                apply = true;
                break;

            default:
                apply = false;
                break;
        }

        if (!apply) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /** Save the list position when the activity is paused. */
    @Override
    protected void onPause() {
        super.onPause();

        // The list position is saved on each pause so refreshList can restore it on the next
        // display.
        saveListPosition();

        // Reset on each pause; onRetainCustomNonConfigurationInstance sets it.
        configChanging = false;
    }

    /** Fill in the track info dialog, or start getting the track info while the progress dialog shows. */
    @Override
    protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        // Dialog 2 is filled from the trackInfo fields; dialog 3 starts the lookup that fills
        // them.
        if (dialogId == 2) {
            // Nothing is filled when the dialog is not meant to show or its view was not inflated.
            if (showingTrackInfo && trackInfoView != null) {
                TextView valueText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (valueText != null) {
                    // An empty or missing title shows the no-title text.
                    valueText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View lineView = trackInfoView.findViewById(R.id.artist_heading);
                View rowView = trackInfoView.findViewById(R.id.artist_line);

                valueText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each optional row, artist, album, year, metadata and description, shows its
                // heading, line and text only when its value is non-empty, and hides all three
                // otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (rowView != null) {
                        rowView.setVisibility(View.VISIBLE);
                    }

                    if (valueText != null) {
                        valueText.setText(trackInfoArtist);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (rowView != null) {
                        rowView.setVisibility(View.GONE);
                    }

                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                lineView = trackInfoView.findViewById(R.id.album_heading);
                rowView = trackInfoView.findViewById(R.id.album_line);

                valueText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (rowView != null) {
                        rowView.setVisibility(View.VISIBLE);
                    }

                    if (valueText != null) {
                        valueText.setText(trackInfoAlbum);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (rowView != null) {
                        rowView.setVisibility(View.GONE);
                    }

                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                lineView = trackInfoView.findViewById(R.id.year_heading);
                rowView = trackInfoView.findViewById(R.id.year_line);

                valueText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (rowView != null) {
                        rowView.setVisibility(View.VISIBLE);
                    }

                    if (valueText != null) {
                        valueText.setText(trackInfoYear);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (rowView != null) {
                        rowView.setVisibility(View.GONE);
                    }

                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                lineView = trackInfoView.findViewById(R.id.shoutcast_heading);
                rowView = trackInfoView.findViewById(R.id.shoutcast_line);

                valueText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                // Streams get their metadata text from populateTrackInfo; files always get an
                // empty one, which hides the row.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (rowView != null) {
                        rowView.setVisibility(View.VISIBLE);
                    }

                    if (valueText != null) {
                        valueText.setText(trackInfoShoutcast);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (rowView != null) {
                        rowView.setVisibility(View.GONE);
                    }

                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                lineView = trackInfoView.findViewById(R.id.description_heading);
                rowView = trackInfoView.findViewById(R.id.description_line);

                valueText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (rowView != null) {
                        rowView.setVisibility(View.VISIBLE);
                    }

                    if (valueText != null) {
                        valueText.setText(trackInfoDescription);
                        valueText.setVisibility(View.VISIBLE);

                        // The scroll position is restored only when a description is shown, since
                        // it is the long part of the dialog.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Restore the last scroll position.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (rowView != null) {
                        rowView.setVisibility(View.GONE);
                    }

                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == 3) {
            // The pending item was set by the context menu or restored from the saved state.
            final AudioItem audioItem = pendingItem;

            if (audioItem != null) {
                // Streams are looked up by URI, unless that URI failed last time, in which case
                // the dialog opens at once without metadata.
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        pendingItem = audioItem;

                        final StreamInfoTask.ResultListener resultListener =
                                new StreamInfoTask.ResultListener() {
                                    @Override
                                    public final void onResult(final StreamInfo shoutcastInfo) {
                                        // A null or empty result records the URI as bad so the
                                        // next request for it skips the network lookup.
                                        if (shoutcastInfo == null || shoutcastInfo == StreamInfo.empty()) {
                                            lastBadHtml = audioItem.uri;
                                        }

                                        // The dialog opens even without metadata, showing only
                                        // title and description.
                                        showTrackInfoDialog(audioItem, shoutcastInfo);
                                    }

                                    @Override
                                    public final void onError(final String url, final int errorCode) {
                                        // A failed lookup is followed by an empty result in
                                        // onResult, which marks the URL.
                                    }
                                };
                        // Kept in infoTask so the progress dialog's cancel and onDestroy can
                        // cancel it.
                        final StreamInfoTask task = new StreamInfoTask(resultListener);

                        infoTask = task;

                        // The stream URI is the task's only argument.
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfoDialog(audioItem, StreamInfo.empty());
                    }
                } else {
                    // Files and assets are read for artist, album and year.
                    pendingItem = audioItem;

                    final TrackInfoCallback resultListener = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(final TrackInfo fileInfo) {
                            // The lookup is over, so the task and pending item are forgotten
                            // before the dialog work is posted.
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);

                                        trackInfoTitle = audioItem.title;
                                        // A null result leaves artist, album and year empty, and
                                        // their rows are hidden.
                                        trackInfoArtist = fileInfo != null ? fileInfo.artist : "";
                                        trackInfoAlbum = fileInfo != null ? fileInfo.album : "";
                                        trackInfoYear = fileInfo != null ? fileInfo.year : "";
                                        // Files have no stream metadata.
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;

                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;

                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    // Assets are read from the app's assets with MetadataLoader; other items go to
                    // FileInfoTask by URI.
                    if (audioItem.isAsset()) {
                        MetadataLoader task = new MetadataLoader(resultListener);

                        infoTask = task;

                        try {
                            String path = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            // Example: folder "music" and URI "a.mp3" give "music/a.mp3"; an empty
                            // or null folder leaves the URI as is.
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            // openFd throws IOException for a missing asset or one stored
                            // compressed in the APK.
                            AssetFileDescriptor afd = getAssets().openFd(path);

                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();

                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);

                                        trackInfoTitle = audioItem.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;

                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;

                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(resultListener);

                        infoTask = task;

                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // Without a pending item, for example after the lookup was canceled, the progress
                // dialog is removed again.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     Set the requested ringtone type once the storage permission was granted.

     @param requestCode Code passed when the request was sent.
     @param permissions Requested permissions.
     @param grantResults For each permission, whether it was granted or denied.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[]
            grantResults) {
        // Request codes 1 to 3 are the notice types sent by requestRingtonePermission; the track
        // index comes from the stored field.
        switch (requestCode) {
            case 1:
                // Only a granted first result sets the sound; a denial does nothing more.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset after every result, including codes handed to the superclass.
        permissionRequestType = -1;
        permissionRequestIndex = -1;
    }

    /**
     Continue the permission request once the user returns from the write settings screen.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 50 is the code used when opening the write settings screen.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // With the setting now allowed, the storage permission step follows for the stored
                // type and track.
                if (permissionRequestType != -1 && permissionRequestIndex != -1) {
                    requestRingtonePermission(permissionRequestType, permissionRequestIndex);
                }
            } else {
                // Still not allowed: the pending request is dropped.
                permissionRequestType = -1;
                permissionRequestIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     Expand or reload the playlist depending on the playlist manager's status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart.
        if (playlistExpandable) {
            AdManager.refresh();

            final PlaylistStatus playlistStatus = Radio76619_PlaylistManager.getStatus(this);

            // An expanded playlist is expanded again; a saved one is reloaded if younger than
            // 86,400,000 ms (24 hours); other statuses do nothing.
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     Remember that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity hands over state for recreation; onPause resets it.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     Save the track info state, the scroll position of the track info dialog and the refresh state.

     @param savedState Bundle that stores the state
     */
    @Override
    public void onSaveInstanceState(final Bundle savedState) {
        super.onSaveInstanceState(savedState);

        if (pendingItem != null) {
            // The pending item is saved only while a lookup runs, so onCreate can restart it.
            savedState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // Saved so a failed stream URI is not looked up again after recreation.
        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live dialog view; otherwise the last stored value
        // is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

        // Restores a refresh progress that was still waiting for the menu.
        savedState.putBoolean("StartProgressWhenActionReady", progressActive);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    /**
     Bind the audio service and register the local broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on every start.
        playerMode = PodcastPreferences.getPlayerType(this);

        // bindingRequested covers the time between bindService and onServiceConnected, so a bind
        // from playTrack and one from here never overlap.
        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;

            // The START action with player type 3 is the intent used for binding.
            final Intent intent = new Intent("com.dorvavia.Disco.Radio.audio.action.START", null, this,
                    AudioService.class);

            intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache service is bound with a plain intent; its connection starts the cache
            // sync.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created on each start because onStop unregisters and nulls them.
        if (audioReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED");

            audioFilter.addAction("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.dorvavia.Disco.Radio.broadcast.ERROR");
            // The default category is added to each filter.
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter(
                    "com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET");

            ringtoneFilter.addAction("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter managerFilter = new IntentFilter(
                    "com.dorvavia.Disco.Radio.Radio76619.PlaylistManager.broadcast.PLAYLIST_LOADED");

            managerFilter.addAction("com.dorvavia.Disco.Radio.Radio76619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.dorvavia.Disco.Radio.Radio76619.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.dorvavia.Disco.Radio.Radio76619.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.dorvavia.Disco.Radio.Radio76619.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new
                    PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, managerFilter);
            }
        }

        // audioService is kept from the previous binding, so the screen is updated right away and
        // again once the new connection arrives.
        updatePlaybackUi();
    }

    /** Save the playlist, unbind the audio service and unregister the receivers. */
    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on each stop, unless the manager is already saving or expanding.
        if (playlistExpandable &&
                !Radio76619_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // The sync is canceled so it does not outlive the cache binding released below.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            // Unbinding only when bound; bindingRequested is reset so onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindingRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Each receiver is unregistered and nulled so onStart creates a new one.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The progress loop and the blink stop here; onStart and onServiceConnected start them
        // again.
        if (currentTimeView != null) {
            // The progress loop is removed here; onStart and onServiceConnected start it again.
            currentTimeView.removeCallbacks(progressUpdater);
        }
        resetBlink();

        // Cleared so the views are looked up again after restart and updatePlaybackUi refreshes
        // the title.
        trackTitleView = null;
        seekBar = null;

        // The refresh progress is stopped and the pending flag cleared.
        stopRefreshProgress();
    }

    /**
     Use the toolbar swatch colors for the music controls.

     @param swatchId Background color for the music controls, or -1.
     @param swatchColor Color for the controls' buttons and texts.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchId, final int swatchColor) {
        // -1 means the swatch brings no background color; the controls keep theirs.
        if (swatchId != -1) {
            controlsBackgroundColor = swatchId;

            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }

        // The swatch color tints buttons and texts; -1 falls back to the theme color in
        // applyToolbarColor.
        applyToolbarColor(swatchColor);
    }

    /** Intentionally does nothing. */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The main layout holds the list, the controls stub and the ad area used in onCreate.
        setContentView(R.layout.audio_main);
    }

    /**
     Start playing at this position in the list.

     @param audioItemId Zero-based index of item to play in this playlist.
     */
    @Override
    public final void onItemClick(final int audioItemId) {
        // Negative indexes are ignored.
        if (audioItemId < 0) {
            return;
        }

        // Plays the tapped track and reports it for analytics.
        playTrack(audioItemId);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /** Fill the context menu of a list item. */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int audioItemId) {
        // Nothing is added for an invalid index or without a playlist.
        if (playlist != null && playlist.isValidIndex(audioItemId)) {
            final AudioItem audioItem = playlist.getItem(audioItemId);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                // Group 6 is the track info entry; the item id carries the track index to
                // onContextItemSelected.
                menu.add(6, audioItemId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, matching the check in setRingtone.
            if (ringtoneEnabled && isMobileNetwork()) {
                // The group ids 1, 2, 3 and 4 are the action codes that onContextItemSelected
                // switches on.
                menu.add(1, audioItemId, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, audioItemId, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, audioItemId, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, audioItemId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /** Gets a String for the activity's title to differentiate its content in application metrics tracking. */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio76619_activity_title);
    }

    /** Gets a String for the activity's content type to differentiate its content in application metrics tracking. */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    /** Receiver for the results of the playlist manager's load, save and expand commands. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         Use a loaded or expanded playlist, expand the playlist when it could not be loaded, and stop the refresh
         progress when expanding failed.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Load and expand results replace the playlist; a failed load starts an expansion;
            // expand errors stop the refresh progress.
            final String action = intent.getAction();
            boolean syncPlayer;

            if ("com.dorvavia.Disco.Radio.Radio76619.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the player's playlist with
                // the previous one; a player without a playlist also gets the new one.
                syncPlayer = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The old playlist's repeat mode and the saved shuffle mode are read before the
                // field changes.
                final Playlist.RepeatMode defaultRepeatMode = getDefaultRepeatMode();
                final Playlist.ShuffleMode defaultShuffleMode = getDefaultShuffleMode();
                // The manager's current playlist is the loaded one; null leaves everything as it
                // was.
                final Playlist copiedPlaylist = Radio76619_PlaylistManager.getCurrentPlaylist();

                if (copiedPlaylist != null) {
                    // The loaded playlist's repeat and shuffle modes are overwritten with the
                    // values of getDefaultRepeatMode and getDefaultShuffleMode.
                    playlist = copiedPlaylist;
                    playlist.repeatMode = defaultRepeatMode;
                    playlist.shuffleMode = defaultShuffleMode;

                    // syncPlaylist keeps the player's current track when it was using the same
                    // playlist.
                    syncPlaylist(playlist);
                    // refreshList shows the new list and runs any pending auto play.
                    refreshList();

                    // The loaded playlist is saved again with its replaced modes.
                    savePlaylist();

                    if (syncPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // A player paused on this playlist starts the blink, as after binding.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        stopBlinkRestore();
                    }
                }
            } else if ("com.dorvavia.Disco.Radio.Radio76619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A missing or too old file leads to a fresh expansion from the resource arrays.
                expandPlaylist();
            } else if ("com.dorvavia.Disco.Radio.Radio76619.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handover as for a loaded playlist, without saving, because the expansion
                // already saved it.
                syncPlayer = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode defaultRepeatMode = getDefaultRepeatMode();
                final Playlist.ShuffleMode defaultShuffleMode = getDefaultShuffleMode();
                final Playlist copiedPlaylist = Radio76619_PlaylistManager.getCurrentPlaylist();

                if (copiedPlaylist != null) {
                    playlist = copiedPlaylist;
                    playlist.repeatMode = defaultRepeatMode;
                    playlist.shuffleMode = defaultShuffleMode;

                    syncPlaylist(playlist);
                    refreshList();

                    if (syncPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh progress stops even when no playlist came back.
                stopRefreshProgress();
            } else if ("com.dorvavia.Disco.Radio.Radio76619.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do once the playlist was saved.
            } else if ("com.dorvavia.Disco.Radio.Radio76619.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusCode = intent.getStringExtra(
                        "com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS");

                if (statusCode != null) {
                    // valueOf throws IllegalArgumentException for an unknown status name; save and
                    // load errors are ignored.
                    switch (PlaylistStatus.valueOf(statusCode)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // A failed expansion only stops the progress; the old playlist stays.
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /** Receiver for messages from the {@link AudioCacheService}; it ignores them. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     Synchronizes the cache states of the playlist's items with the local files and the player's state, off the main
     thread. Refreshes the list when anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         Synchronize the cache states of the playlist's items.

         @param params Not used.
         @return Whether any cache state changed.
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            // Set for every item whose cache state changes; onPostExecute redraws the list only
            // then.
            boolean didRefresh = false;

            // Runs off the main thread. playlist and audioService are read once, here;
            // audioCacheService is read as it is at each use. Without a playlist and a bound cache
            // service it reports no change.
            Playlist playlist = Radio76619.this.playlist;
            AudioService audioService = Radio76619.this.audioService;
            if (playlist != null && audioCacheService != null) {
                // Queued downloads are restarted only when downloads are allowed.
                boolean isConnected = NetworkState.isDownloadAllowed();

                if (audioService != null) {
                    // The player's current item takes part only when it plays this playlist.
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem =
                            isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int audioCount = playlist.size();

                    // The loop ends early once the task is canceled, as onStop does.
                    for (int index = 0; index < audioCount && !isCancelled(); index++) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            // isCurrentItem is used together with isSamePlaylist below.
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);

                            if (audioCacheService.contains(uri)) {
                                CacheItem cachedItem = audioCacheService.getItem(uri);

                                // A set downloaded flag is kept only with the local file present;
                                // otherwise it is cleared.
                                if (cachedItem.cached) {
                                    if (!hasLocalFile(cachedItem.fileName)) {
                                        audioCacheService.setItemFlag(uri, false);
                                        didRefresh = true;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the flag is resolved: the flag is
                                    // set with the file present, otherwise the state becomes NONE.
                                    if (hasLocalFile(cachedItem.fileName)) {
                                        audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    didRefresh = true;
                                }

                                CacheItem.CacheState curState = cachedItem.state;

                                // Example: a QUEUED, downloadable item that is not a live stream
                                // is queued again while downloads are allowed.
                                if (isConnected && curState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.enqueueDownload(audioItem.uri);
                                    }
                                } else if ((curState == CacheItem.CacheState.PLAYING
                                        || curState == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isCurrentItem)) {
                                    // An item still marked PLAYING or STREAMING that the player is
                                    // no longer on becomes STOPPED.
                                    audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    didRefresh = true;
                                }
                            }

                            if (isSamePlaylist && isCurrentItem) {
                                // Show the player's state on the item it is playing.
                                CacheItem.CacheState newState;

                                // The player's state sets the current item's cache state:
                                // STREAMING or PLAYING while playing, PAUSED while paused.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        // A stopped player leaves the current item's state as it
                                        // is.
                                        continue;
                                    }

                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                audioCacheService.setItemStatus(uri, newState);
                                didRefresh = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the downloaded-flag rules apply.
                    int audioCount = playlist.size();

                    for (int index = 0; index < audioCount && !isCancelled(); index++) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (audioCacheService.contains(uri)) {
                                CacheItem cachedItem = audioCacheService.getItem(uri);

                                // The same reconciliation as above; continue skips items that need
                                // no change, so didRefresh is set only for changed ones.
                                if (cachedItem.cached) {
                                    if (hasLocalFile(cachedItem.fileName)) {
                                        continue;
                                    }

                                    audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cachedItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (hasLocalFile(cachedItem.fileName)) {
                                        audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                didRefresh = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }

            // Boxed for the untyped AsyncTask; onPostExecute unboxes it.
            return new Boolean(didRefresh);
        }

        /**
         Do nothing on cancel.
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         Refresh the list when any cache state changed.
         */
        @Override
        protected final void onPostExecute(final Object o) {
            // onPostExecute runs on the main thread, so the adapter can be notified here.
            final Boolean didRefresh = (Boolean) o;

            // A canceled task does not redraw the list.
            if (!isCancelled() && didRefresh && recyclerView != null) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
