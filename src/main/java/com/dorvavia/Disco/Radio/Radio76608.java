/*
 * Shows one radio playlist in a list with play, pause and stop controls, and drives an audio
 * service and an audio cache service from it. On creation the playlist is either built straight
 * from resource arrays or requested from the playlist manager service, whose results come back as
 * local broadcasts that PlaylistManagerReceiver merges into the screen. onStart binds both
 * services and registers the local receivers, and onStop undoes all of it after saving state; the
 * two ServiceConnection objects sync the playlist with the service and start a CacheSyncTask once
 * each service is up. The audio receiver and CacheSyncTask keep the buttons, time text and row
 * states in line with the service. Context and options menu actions route to sharing, the track
 * info dialogs, cache downloads and a ringtone flow that passes through permission requests.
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
 * The activity is its own click listener for the control buttons and also receives the adapter's
 * item clicks and context menu requests; refreshPlaylistView passes it to AudioListAdapter for all
 * three roles.
 */
public class Radio76608 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static AndromoActivity.ParentChecker activityChecker = new AndromoActivity.ParentChecker();
    /**
     * Background colour for the music controls, stored by onToolbarSwatchReady when the swatch is
     * not -1.
     */
    private int swatchColor;
    /**
     * Last text written to the track title view. onSaveInstanceState stores it so onCreate can
     * show it again, and the audio receiver compares it with the no_track string to decide whether
     * to blank the title.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy; nearly every method checks it for null
     * because it stays null until the bind completes.
     */
    private AudioService audioService;
    /**
     * Null means the receiver is not registered; onStart creates and registers it, and onStop
     * unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Tracks whether cacheConnection is bound, so onStart does not bind again and onStop only
     * unbinds a live binding.
     */
    private boolean cacheServiceBound;
    /**
     * Connected cache service. While it is null, the context menu actions fall back to starting
     * AudioCacheService with intents, and CacheSyncTask does no work.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; onStart and onStop depend on it already being set when they register
     * and unregister receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Most recently started sync task. onStop cancels it, and its onPostExecute skips the list
     * redraw once it is cancelled.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog, inflated only when dialog 2 is first created; it
     * stays null until then, which onPrepareDialog and onSaveInstanceState both check.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info description. It is saved with the instance state and
     * applied again by a posted scrollTo each time the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * These six strings are the text shown in the track info dialog. They are filled by
     * setTrackInfo or by the metadata callback, saved in onSaveInstanceState and restored in
     * onCreate, so a dialog that is open survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up while the progress dialog is up. It is parcelled into the
     * saved state when set, and onCreate then treats track info as pending.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running info lookup: a StreamInfoTask, MetadataLoader or FileInfoTask. Cancelling the
     * progress dialog or destroying the activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose stats lookup failed with no server or no stats page. Later
     * requests for that same URI skip the network and show empty stream info. It is written from a
     * task callback, which is why it is volatile.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager; it gates loading, saving and reloading in onCreate, onStop and onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once the service connects or the list refreshes; each
     * of those paths resets it to false.
     */
    private boolean autoPlay;
    /**
     * Set to true when the activity is retained across a configuration change and reset to false
     * in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu, or null when the menu is not built yet or refresh is not
     * needed; the start and stop of the refresh animation work through it.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was requested before the menu item existed.
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean refreshProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists and saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog should be shown with current data; the dialog's OK and
     * cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown by this screen. After onServiceConnected or the manager broadcasts it can be
     * the very object held by the audio service, so changes to its modes reach the service too.
     */
    private Playlist playlist;
    private CacheSession cacheTask;
    /**
     * Only ever looked up in the Stopped branch of the audio receiver, and nulled in onStop; while
     * it is null, the position paths update just the time text.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Index passed to StationNames.getName for share text when no track text is available;
     * onCreate replaces -1 with the default index.
     */
    int fallbackNameRes = -1;
    /**
     * Request code of a ringtone action waiting for a permission (1 ringtone, 2 notification, 3
     * alarm), or -1 when none is pending. It is not saved with the instance state.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position that the pending ringtone action applies to, or -1; it is set and cleared
     * together with pendingRequestCode.
     */
    private int pendingTrackIndex = -1;
    /**
     * Player type read from PodcastPreferences at each start.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * A single Toast is reused, so a new message replaces the one on screen instead of stacking a
     * queue of toasts.
     */
    private Toast toast = null;
    /**
     * Icon and text tint for the controls, replaced by applyTheme from the toolbar theme or from
     * the swatch callback.
     */
    private int textColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * True between onServiceConnected and unbind or disconnect.
     */
    private boolean audioBound = false;
    /**
     * Set as soon as bindService is called, so onStart and playTrackAt do not bind twice while the
     * connection is still pending; onStop clears it together with audioBound.
     */
    private boolean bindRequested = false;
    /**
     * With these defaults only the share entry is added to the item context menu; the ringtone,
     * notification and alarm entries and their handlers stay off while the three flags are false.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * Controls whether the share item is pinned to the toolbar or removed from the options menu.
     */
    private boolean showShareAction = true;
    /**
     * Visibility that the blinker will apply next; it flips on every tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so Runnables posted to it run on the thread that built the
     * activity; the track info code uses it to show or remove dialogs from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launch intent extra "AutoPlayTrack", or -1. It is used once, by
     * whichever of onServiceConnected and refreshPlaylistView runs with both a playlist and a
     * service, and is then reset.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for the audio service. On connect it syncs the UI and the playlist and runs any
     * requested auto play; on disconnect it only clears audioBound.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service that get() unwraps; the null checks
            // that follow cover a reference that has already been cleared.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioBound = true;

            // Initial synchronization
            updatePlaybackUi();

            // A paused track of this playlist makes the time text start blinking again after a
            // rebind, since onStop stopped the blinker.
            final boolean playing = audioService != null && isPlayingThisPlaylist();
            if (playing) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that is the same playlist wins: the activity adopts
                // the service's object so both show the same current index and state. A non-empty
                // but different playlist is left alone, so the service keeps playing it.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Every path that hands this screen's playlist to the service sets
                        // playerType to 3 and turns off auto play on load before any play request.
                        audioService.playerType = 3;
                        audioService.setAutoPlayOnLoad(false);
                        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced by this screen's playlist,
                    // so prev, next and play act on it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlayOnLoad(false);
                }

                // A specific track from the launch intent takes priority over autoPlay and clears
                // both, so the first track is not started as well.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlay = false;
                    return;
                }
                if (autoPlay) {
                    playTrackAt(0);
                    autoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioBound = false;
        }
    };

    /**
     * Connection for the audio cache service; once connected it names the cache files and starts a
     * CacheSyncTask to match row states with the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // These two file names are passed as they stand; how the service uses them is decided
            // inside AudioCacheService.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.prefetch("Radio76608_cache.dat");
            // A new task is built on each connect, because an AsyncTask can be executed only once;
            // its `that` field must be set before execute, as doInBackground reads the activity
            // through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.that = Radio76608.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Disconnect leaves cacheService itself set, so later calls still reach the old object
            // until a new connect replaces it.
            cacheTask = null;
        }
    };

    /**
     * Blinks the current time while playback is paused: each tick shows or hides the view and
     * flips blinkOn. Paused states start it, while playing, preparing, stopping and onStop stop it
     * and force the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Moves the seek bar and time text once per second. It posts itself again only while the
     * service reports playing, so one run after a pause or stop refreshes the display once and
     * then ends.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 is the service's value for no known position; the time then reads "0:00"
                    // while the seek bar receives -1 as its progress.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    final boolean playing = audioService.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    // With no seek bar only the time text is updated and the loop is posted on the
                    // time view instead.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    final boolean playing = audioService.isPlaying();
                    if (playing) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item inside the listening_to string. With a title, any of
     * artist, album and year are added in brackets, each after the first preceded by ", ". For
     * example, title "Song", artist "A", no album and year "1999" gives "Song (A, 1999)"; album
     * "B" with year "1999" and no artist gives "Song (B, 1999)". A shareable URI follows after one
     * space. With no title the URI alone is used, and a null item gives an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The title is non-empty at this point, so the URI is always joined with a single
                // space.
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once storage write permission is held.
     * The code and position are stored first because the permission paths finish later in
     * onRequestPermissionsResult. With permission already granted, codes 1, 2 and 3 map to the
     * three RingtoneManager types, any other code does nothing, and the pending state is cleared.
     */
    private void saveTrackWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, a dialog explains first. OK requests the
            // permission with the stored code, while Cancel or dismissing clears the pending
            // state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and Cancel share this listener, so the button id decides the path.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Radio76608.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            return;
                        }
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // Without a rationale the system prompt is shown directly; its answer arrives in
            // onRequestPermissionsResult under the same code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        switch (requestCode) {
            case 1:
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing an age limit in
     * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter starts an expansion.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio76608.PlaylistManager.action.LOAD", null, this,
                Radio76608_PlaylistManager.class);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76608_playlist.json");
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Delivers a finished live stream lookup. It clears the task state right away, then on the
     * handler's thread removes the progress dialog, fills the fields, resets the scroll and shows
     * the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) builds it again and onPrepareDialog starts a fresh lookup.
                    removeDialog(3);
                    setTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, which may be
     * separate objects, and stores its name under PLAYLIST_MODE so getShuffleMode returns it
     * later. commit writes synchronously, and a null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a repeat mode through the service, on this screen's playlist and in the stored
     * preferences. The onClick path passes a message to toast, while the options menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Fills the dialog fields for a live stream. With stream info that is not the shared empty
     * instance, the title gains the current song after a blank line, and the stats block lists
     * online or offline (any non-zero status counts as online), current and unique listeners,
     * peak, maximum and bitrate, one per line. Otherwise only the item title is shown. Artist,
     * album and year are always cleared, so no stale values from an earlier track remain.
     */
    private void setTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String shoutcastText;
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // getSongTitle must not return null here, because its length is read; an empty song
            // title keeps the plain item title.
            trackInfoTitle = streamInfo.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(streamInfo.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(streamInfo.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(streamInfo.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate)))
                    .toString();
        } else {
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
     * Builds a message dialog whose OK and Cancel buttons call the same listener, which then tells
     * them apart by the button id; back or outside-tap dismissal goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause and hides play only when the service is playing and its playlist is this one, so
     * a screen whose playlist is not the service's always shows play. The buttons are looked up on
     * first use.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only when the cache service is connected, a file name is given and the service's path
     * for it exists on disk; false for null or empty names.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True when a URI is present and is not the one stored as the last failed stream; a null URI
     * gives false.
     */
    private boolean differsFromLastBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Asks to open the system screen where the user allows this app to change system settings.
     * Confirming starts it with request code 50, which onActivityResult uses to resume the pending
     * ringtone action; Cancel or dismissing clears the pending state.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    // The data URI names this app's package, so the settings screen opens on this
                    // app's own switch.
                    intent.setData(Uri.parse("package:com.dorvavia.Disco.Radio"));
                    startActivityForResult(intent, 50);
                    return;
                }
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Brings the new playlist in line with the one the audio service is playing
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // At both call sites this.playlist has just been set to newPlaylist, so the first check
        // asks whether the service still holds a different object from the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.ensureInitialized();
                if (!currentPlaylist.isEqualTo(this.playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        // A service playing some other playlist keeps it: the method returns
                        // before setPlaylist.
                        return;
                    }
                    // Keeps the service's own index only when it still points at the item the
                    // service is playing. Otherwise the current item is looked up in the new list,
                    // first as an item and then by URI. For example, if the service plays item X
                    // at index 2 and the new list has X at index 5, the new current index becomes
                    // 5.
                    int position = currentPlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(currentPlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            position = newPlaylist.indexOf(audioItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // A position of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The new list takes over the service's playback state, so rows and buttons show
                // playing or paused as before.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages show nothing; otherwise the text of the one reused toast is replaced
     * and shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Chooses the control tint: -1 means read the text colour from the toolbar theme, and any
     * other value is used as given. The accent colour is derived from the same theme with the text
     * colour as fallback. SRC_IN tinting makes only the opaque parts of the icons take the colour.
     */
    private void applyTheme(final int textColor) {
        if (textColor == -1) {
            int themeId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            // A theme id of 0 means the attribute did not resolve, so the existing text colour is
            // kept.
            if (themeId != 0) {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            this.textColor = textColor;
        }

        this.accentColor = this.textColor;
        int accentTextColor = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (accentTextColor != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, accentTextColor), this.textColor);
        }

        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.textColor);
        }
        final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.textColor);
        }
        final ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Starts SetRingtoneService for one playlist item after a series of checks, each failure
     * ending in a long toast. Checked in order: external storage mounted, a playlist present, a
     * valid item at the position, not a live stream, and for the ringtone type a telephony device.
     * The service receives the item, the playlist folder and the ringtone type.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // still set on devices without a phone.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_ITEM", audioItem);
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the time view up on first use; without it the text is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Plays the track at a position through the service. The current index is set on this screen's
     * playlist before the playlist is handed over, so the service starts at that track. Nothing
     * happens when the adapter has no item there or when the service is not connected.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlayOnLoad(false);
            // The play intent goes to the service's own class with its play action and the track
            // index.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", position);
            startService(intent);
            // updatePlaybackUi only writes the title when this reference is null, so clearing it
            // makes the next update show the new track's now-playing text.
            trackTitleView = null;
            // After a disconnect the same intent is used to bind again; onServiceConnected then
            // refreshes the UI, so this returns without updating now.
            if (!audioBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Stores the text in statusText before showing it, so the title can be saved and restored even
     * when the view is missing.
     */
    private void setTrackTitleText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any type other than ringtone, notification
     * or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameRes;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameRes = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameRes = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameRes = R.string.alarm_sound;
        }
        return getString(nameRes);
    }

    private static String getEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and then save it.
     * A template built here, with shuffle from preferences, repeat off and the class name as id,
     * is placed in the manager's current playlist slot before the intent is sent. The result comes
     * back as PLAYLIST_EXPANDED, which also stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio76608.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio76608_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio76608/radio_playlist_404187_432666_76608";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio76608_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio76608_track_files);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio76608_track_titles);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio76608_track_descriptions);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio76608_track_types);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76608_playlist.json");
        // The manager saves the expanded list to the same JSON file that loadPlaylistFile reads.
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist in the list, creating the adapter on first use and updating it
     * otherwise, and scrolls to the index saved by saveListState. It then starts a cache sync when
     * the cache service is connected and handles any pending auto play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity is passed for all three adapter callbacks: item clicks, context menus
            // and the listener role.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio76608));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (cacheService != null) {
            // A new task is needed each time because an AsyncTask runs only once; the sync then
            // matches row states with the cache after the list changes.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.that = this;
            cacheSyncTask.execute();
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto play only when the service is idle for this screen: stopped, or paused on
                // another playlist. For example, a service paused on this same playlist is left
                // paused, and one playing anything is not interrupted.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                // The requested track is used once whether or not it was played.
                autoPlayTrack = -1;
            } else {
                if (!autoPlay) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlay = false;
        }
    }

    /**
     * Private preferences file holding the shuffle and repeat mode names, shared by
     * setShuffleMode, setRepeatMode and getShuffleMode.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.dorvavia.Disco.Radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored shuffle mode when one is saved; otherwise the playlist's mode, then the
     * service's, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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

    /**
     * Writes the first fully visible row to the activity's preferences, along with the playlist's
     * playback state and current index. When no row is fully visible the manager returns -1, and 0
     * is stored instead. refreshPlaylistView reads "listIndex" back to restore the scroll.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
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
     * True only when the service is connected, a playlist is loaded and the service's playlist
     * counts as the same playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From Android 6.0 on, changing system settings needs the user's grant, checked through
     * Settings.System.canWrite; earlier versions grant it at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A phone type other than PHONE_TYPE_NONE counts as telephony. If no telephony manager is returned, the device is
     * treated as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view, or records the request in refreshProgressPending so
     * onCreateOptionsMenu can start it once the item exists.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // The menu item isn't ready yet, start the animation once it is
            pending = true;
        }
        refreshProgressPending = pending;
    }

    /**
     * Collapses the refresh action view when it exists and always clears the pending request, so a
     * later menu build does not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressPending = false;
    }

    /**
     * Brings title, time and buttons in line with the service, but only while the service plays
     * this playlist. The title is written only while trackTitleView is null; otherwise the
     * NOW_PLAYING_TEXT_CHANGED broadcast keeps it current.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                final boolean isPlaying = audioService.isPlaying();
                if (isPlaying && currentTimeView != null) {
                    // Removing the Runnable before posting prevents two update loops running side
                    // by side after repeated calls.
                    currentTimeView.removeCallbacks(positionUpdater);
                    currentTimeView.postDelayed(positionUpdater, 1000);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Puts this screen's playlist in the manager's current playlist slot, then asks the manager to
     * write it to the playlist JSON file; the PLAYLIST_SAVED broadcast brings no change here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio76608.PlaylistManager.action.SAVE", null, this,
                Radio76608_PlaylistManager.class);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76608_playlist.json");
        Radio76608_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(final int position) {
        // A negative position, which the adapter can report for a row without a valid position, is
        // ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id of each added item names the action and the item id carries the row position;
     * onContextItemSelected reads both back. Nothing is added unless the position is valid in the
     * current playlist.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        final Playlist playlist = this.playlist;
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Group 6 is track info, offered only when the row has an item.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, the same rule setAsRingtone enforces.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio76608_activity_title);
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
    public String[] getParentClassNamesArray()
    {
        // Class names read from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker.
        return activityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen (request 50). With the grant, the pending
     * action resumes through saveTrackWithPermission, which may still request storage permission;
     * without it the pending state is cleared. Every result is also passed to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    saveTrackWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play hands this screen's playlist to the service and starts its
     * current index, or 0 without a playlist. Pause and stop go straight to the service. Prev and
     * next act on the service only when it is playing this playlist.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        if (v.getId() == R.id.play) {
            final Playlist playlist = this.playlist;
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The current index can be -1 when no track is selected, and it is sent as it
                // stands.
                intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (v.getId() == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (v.getId() == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (v.getId() == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                // When the service is on another playlist, prev and next only move this screen's
                // current index and redraw the rows, without starting playback.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (v.getId() == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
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
        } else if (v.getId() == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as shuffle on, so one tap turns it off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (v.getId() == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or a
            // null mode counts as OFF.
            switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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

    /**
     * The item id is the row position and the group id the action. Every group listed here returns
     * true even when its flag is off or its checks fail; a position of -1 and unknown groups go to
     * the base class.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int position = item.getItemId();

        boolean refresh = false;

        if (position != -1) {
            // Groups 1 to 3 set the track as ringtone, notification or alarm sound. On devices
            // that need the write-settings grant, that is asked for first, and onActivityResult
            // continues with the storage permission step.
            switch(item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            saveTrackWithPermission(1, position);
                        }
                        else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            saveTrackWithPermission(2, position);
                        }
                        else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            saveTrackWithPermission(3, position);
                        }
                        else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                {
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        String text = null;
                        String statusMessage = null;
                        final Playlist playlist = this.playlist;
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                text = buildNowPlayingText(audioItem);
                                // buildNowPlayingText wraps its result in the listening_to string,
                                // so this station-name fallback runs only if that formatted string
                                // is itself empty.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, StationNames.getName(this, fallbackNameRes));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                statusMessage = getString(R.string.error_could_not_get_selected_item);
                            }
                        }
                        else {
                            statusMessage = getString(R.string.error_no_playlist);
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                        else if (statusMessage != null) {
                            Toast.makeText(this, statusMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
                // Track info does not fetch here: showing the progress dialog triggers
                // onPrepareDialog, which starts the lookup for gettingTrackInfoItem.
                case 6:
                {
                    final Playlist playlist = this.playlist;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            gettingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                }
                break;
                // Download and play: only downloadable items that are not live streams are
                // handled. A PendingIntent to AudioService's play action carries the track index,
                // player type 3, the playlist id, the manager action prefix, the title and a
                // nested PendingIntent that loads the saved playlist file. It is handed to the
                // cache service, directly or through a DOWNLOAD intent.
                case 11:
                {
                    final Playlist playlist = this.playlist;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Pending intent that starts the player once the download is cached
                            int requestCode = IdGenerator.next();
                            final Playlist playlistToPlay = playlist;
                            final String title = audioItem.title;
                            Intent intent = new Intent("com.dorvavia.Disco.Radio.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", position);
                            intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
                            if (playlistToPlay != null) {
                                intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_ID", playlistToPlay.id);
                            }
                            intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio76608_PlaylistManager.actionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.dorvavia.Disco.Radio.extra.TITLE", title);
                            }
                            // Pass an intent to load the playlist from disk into a pending intent
                            Intent loadIntent = Radio76608_PlaylistManager.createLoadIntent(this, "Radio76608_playlist.json");
                            intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            // Each PendingIntent gets a fresh request code from IdGenerator. With
                            // flags 0 an existing PendingIntent that matches keeps its old extras,
                            // so distinct codes stop one download's play intent from replacing
                            // another's.
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    final Intent downloadIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Radio76608.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
                // Queue a download without playing it; the same item checks apply as for download
                // and play.
                case 12:
                {
                    final Playlist playlist = this.playlist;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri);
                            }
                            else {
                                final Intent intent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13:
                {
                    final Playlist playlist = this.playlist;
                    if (playlist != null && cacheService != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
                // Both groups play the row's track the same way a list tap does.
                case 14:
                case 15:
                {
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
                // Pause and stop (group 17) act only when the row is the service's current track
                // on this same playlist; any other row is left alone.
                case 16:
                {
                    final Playlist playlist = this.playlist;
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isThisTrack = samePlaylist && playlist.isCurrentIndex(position);
                        if (isThisTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlayOnLoad(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
                case 17:
                {
                    final Playlist playlist = this.playlist;
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isThisTrack = samePlaylist && playlist.isCurrentIndex(position);
                        if (isThisTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlayOnLoad(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
                // Restart: for the playing row the service replays it and the cached progress
                // returns to 0. For other rows only the cached progress is reset, which needs the
                // cache service. The list is redrawn only when something changed.
                case 18:
                {
                    final Playlist playlist = this.playlist;
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isThisTrack = samePlaylist && playlist.isCurrentIndex(position);
                        if (isThisTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlayOnLoad(false);
                            audioService.replay();
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            refresh = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                // Delete the cached file, directly through the bound service or through a DELETE
                // intent to AudioCacheService.
                case 19:
                {
                    final Playlist playlist = this.playlist;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            }
                            else {
                                final Intent intent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the controls and list, restores saved dialog and menu state, and gets a playlist
     * either from resources or through the playlist manager, whose answer arrives later as a
     * broadcast. Binding and receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio76608_activity_title);

        // The controls are inflated from the radio_controls layout into the stub; if inflation
        // gives no view the stub is hidden.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            // With View.NO_ID the inflated controls keep the id from their own layout.
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflatedView = musicControls.inflate();
            if (inflatedView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the list's own size, so the RecyclerView can skip relayout of itself
        // when its contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Still -1 on first creation, so the default station name index is picked.
        if (fallbackNameRes == -1) {
            fallbackNameRes = StationNames.getDefaultIndex(this);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // Track info counts as pending when the info dialog was showing or a lookup was
            // running; either one makes the playlist load below skip its age limit.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // The key "LastBad7Html" must match the one onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            // Refresh animation, menu refresh flag and expandability come back from the bundle;
            // the manager check below may replace the last two on a fresh start.
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent startIntent = getIntent();
        if (startIntent != null && savedInstanceState == null) {
            // The launch intent can ask for a track by index; -1 means none. It is consumed once
            // by onServiceConnected or refreshPlaylistView, and not again on recreation.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlay = false;

        // When the manager is not already busy, a fresh load or build starts. When it is busy, for
        // example after a rotation during an expansion, no new request is sent and the running one
        // answers through the receiver.
        if (!Radio76608_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio76608_track_types, R.array.Radio76608_track_files);
            if (playlistExpandable) {
                // The load below gets a one-day limit of 86,400,000 ms, or 0 when track info is
                // pending.
                refreshNeeded = true;

                // Try loading the playlist. If it fails, expand the playlist.
                loadPlaylistFile(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                // A playlist that needs no expansion is built straight from the four resource
                // arrays and shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio76608/radio_playlist_404187_432666_76608";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio76608_track_files,
                        R.array.Radio76608_track_titles, R.array.Radio76608_track_descriptions,
                        R.array.Radio76608_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        }
        else {
            // Only a fresh start recomputes expandability here; a recreated activity keeps the
            // saved values.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio76608_track_types, R.array.Radio76608_track_files);
            }

            // Use the current playlist
            if (Radio76608_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads a content ad into the contentAdLayout container.
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyTheme(-1);  // default to the current theme's color
    }

    /**
     * Dialog 2 is the track info dialog and dialog 3 the progress dialog shown during a lookup.
     * Dialogs made here are cached by showDialog, while onPrepareDialog runs on every show, so
     * content is filled there and not here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = LayoutInflater.from(Radio76608.this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
            {
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup and removes the dialog,
                // so the next request builds a fresh one.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dlg;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Builds the options menu: share is pinned to the toolbar or removed, and refresh is kept only
     * when refreshNeeded. A refresh animation requested before the menu existed starts here, now
     * that its item is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshProgressPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * After the base class handles the delayed ad load, the content ad is loaded again into the
     * same layout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Cancels any lookup so its callback does not touch a destroyed activity, and drops the
     * service reference; unbinding has already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Cases that set didIt return true; the others, including the
     * shuffle modes, still reach the base class, and its answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean didIt = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                didIt = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The list position is saved before expanding, so refreshPlaylistView can scroll back
            // to it when PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                didIt = true;
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    didIt = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    didIt = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    didIt = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            // Share text comes from whatever the service holds, skipping the no_track placeholder
            // and adding a shareable URI after a space. Without a track in the service, the local
            // current item is used, and when all of that is empty the station name is used.
            case R.id.share:
            {
                didIt = true;
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, fallbackNameRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
            }
            break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
            {
                didIt = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            default:
                break;
        }

        if (!didIt) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the list position and player state at each pause, so the next refreshPlaylistView can
     * scroll back.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save the list position and player state
        saveListState();

        configChanging = false;
    }

    /**
     * Dialog 2 is filled from the stored trackInfo fields. Each section, artist, album, year,
     * stream stats and description, is shown with its heading and divider when it has text and
     * hidden entirely when empty. Dialog 3 starts the lookup for gettingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title is replaced by the track_has_no_title text.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the description
                            // text has a height to scroll within.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Because dialog 3 is recreated with the activity and the pending item is restored
            // from the saved state, a lookup in progress starts again after recreation.
            final AudioItem audioItem = gettingTrackInfoItem;
            if (audioItem != null) {
                // Live streams ask the server for stream stats, unless this URI is the last one
                // that failed, in which case the dialog shows the plain title at once.
                if (audioItem.type.isLiveStream()) {
                    // Only load the info again if the html differs from the last bad one
                    if (differsFromLastBadHtml(audioItem.uri)) {
                        gettingTrackInfoItem = audioItem;
                        final StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(StreamInfo streamInfo) {
                                showTrackInfo(audioItem, streamInfo);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // Only error types -3 and -1 keep the url in lastBadHtml. Every
                                // other failure is dropped without effect.
                                if (errorCode == StreamInfoTask.ERROR_NO_SERVER || errorCode == StreamInfoTask.ERROR_NOT_STATS_PAGE) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        final StreamInfoTask task_ = new StreamInfoTask(listener);
                        trackInfoTask = task_;
                        task_.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, StreamInfo.empty());
                    return;
                }
                gettingTrackInfoItem = audioItem;
                // Used by both the asset and the file lookups. It removes the progress dialog and
                // shows dialog 2 with the item's own title and description.
                final TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo trackInfo) {
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        removeDialog(3);
                        trackInfoTitle = audioItem.title;
                        // A null result clears artist, album and year to "" so values from an
                        // earlier track are not left behind.
                        if (trackInfo != null) {
                            trackInfoAlbum = trackInfo.album;
                            trackInfoArtist = trackInfo.artist;
                            trackInfoYear = trackInfo.year;
                        } else {
                            trackInfoAlbum = "";
                            trackInfoArtist = "";
                            trackInfoYear = "";
                        }
                        trackInfoShoutcast = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                // Assets are opened from the playlist folder when one is set, for example folder
                // "music" and URI "a.mp3" gives "music/a.mp3"; otherwise the URI is the asset
                // path.
                if (audioItem.isAsset()) {
                    final MetadataLoader task_ = new MetadataLoader(listener);
                    trackInfoTask = task_;
                    try {
                        String filename = audioItem.uri;
                        String folderName = playlist != null ? playlist.folder : null;
                        String path = folderName != null && !"".equals(folderName) ? folderName + "/" + filename : filename;
                        task_.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onTrackInfo(null);
                                }
                            });
                        }
                        return;
                    }
                }
                // Non-asset items are looked up by their URI.
                final FileInfoTask task_ = new FileInfoTask(listener);
                trackInfoTask = task_;
                task_.execute(new String[]{audioItem.uri});
                return;
            }
            // No item to look up, for example after a cancel: the progress dialog is removed on
            // the next handler turn.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage permission request. Codes 1 to 3 set the pending track as ringtone,
     * notification or alarm sound when granted; other codes go to the base class. Pending state is
     * cleared in every case. After recreation the stored position is -1, and setAsRingtone then
     * reports that it could not get the selected item.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, coming back to the activity re-checks the manager's state: an
     * EXPANDED status expands again, and a SAVED status reloads the file with a one-day limit
     * (1000 × 3600 × 24 = 86,400,000 ms).
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio76608_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(1000L * 3600L * 24L);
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
     * Called during a configuration change before the activity is destroyed, so configChanging is
     * true until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, title and menu state that onCreate reads back, under the same keys. The
     * scroll offset is read from the live dialog only while it is showing; otherwise it is not
     * stored and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo  && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the audio and cache services, and registers the three local
     * receivers, each guarded so repeated starts do not bind or register twice. The final UI
     * update does nothing until the audio service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!audioBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the START action and player type 3; BIND_AUTO_CREATE creates
            // the service if it is not running.
            final Intent audioServiceIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
            bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the audio cache service, which the cache connection then syncs.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register a receiver for audio and player progress updates
        if (audioServiceReceiver == null) {
            // Service broadcasts for state, now-playing text, position, track change and errors go
            // to AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Results from SetRingtoneService go to SetRingtoneReceiver.
            IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Manager results for load, failed load, save, expansion and errors go to
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.Radio76608.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio76608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio76608.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio76608.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio76608.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services, unregisters the receivers and
     * stops the blinker and position loop.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio76608_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            // bindRequested is cleared here too, so the next onStart binds again.
            bindRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // onServiceConnected starts both again on the next start.
        blinker.stop();
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(positionUpdater);
        }
        // View references are dropped so the next lookups find the current views; a null
        // trackTitleView also lets updatePlaybackUi write the title again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A swatch colour other than -1 becomes the controls' background. The suggested text colour
     * then goes to applyTheme, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultColor, int toolbarTextOptimalColor) {
        if (defaultColor != -1) {
            swatchColor = defaultColor;
            final LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(swatchColor);
            }
        }

        applyTheme(toolbarTextOptimalColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout.
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!"com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dorvavia.Disco.Radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives playlist manager results. Loaded and expanded playlists replace this screen's
     * playlist while keeping its repeat mode and the stored shuffle mode. A failed load starts an
     * expansion, and only the expansion error stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.dorvavia.Disco.Radio.Radio76608.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service gets the new list
                // afterwards only when it had none or held the old one, so a service playing
                // another playlist is not taken over.
                boolean syncService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio76608_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);

                    // The view is refreshed only after syncing, so the adapter shows the current
                    // index taken over from the service.
                    refreshPlaylistView();

                    // Writes the loaded list, with the modes just applied, back to the same file.
                    savePlaylist();

                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Title, time, buttons and blinking follow the new list at once, since it may
                    // now be the playlist the service is playing.
                    updatePlaybackUi();
                    final boolean playing = audioService != null && isPlayingThisPlaylist();
                    if (playing) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.dorvavia.Disco.Radio.Radio76608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded from the file, so the playlist is built again from
                // resources.
                expandPlaylist();
            } else if ("com.dorvavia.Disco.Radio.Radio76608.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Unlike the load branch, nothing is saved here, because the expansion was sent
                // with SAVE_AFTER_EXPANDING.
                Playlist expandedPlaylist = Radio76608_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();

                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.dorvavia.Disco.Radio.Radio76608.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dorvavia.Disco.Radio.Radio76608.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, as valueOf throws
                // otherwise; a missing extra is skipped.
                String statusName = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies audio service broadcasts to the UI, ignoring all of them while the service is not
     * playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            AudioService.PlaybackState playbackState;

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState constant; valueOf throws for any other
                // value, and for null.
                final String playbackStateString = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.STATE");
                intent.getIntExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 0);
                playbackState = AudioService.PlaybackState.valueOf(playbackStateString);
                switch (playbackState) {
                    // Preparing shows the pause button and the new title, stops blinking and
                    // resets the seek bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the seek bar and time, shows play and stops blinking, then
                    // blanks the title unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    // Playing restarts the position loop through updatePlaybackUi and stops any
                    // blinking.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows play and starts the time blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so each row's playing state matches.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when it is missing, so the display moves to the
                    // start.
                    final int newPosition = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
                else {
                    final int newPosition = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
            } else if ("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While stopped, with a title other than no_track,
                // the title is blanked instead, so a stopped player shows no stale track name.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitleText(nowPlaying);
            } else if (!"com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dorvavia.Disco.Radio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Runs on a background thread and matches the cache service's per-item records with the
     * playlist and the service state. The caller must set `that` before execute; fields are read
     * through it. The result says whether rows changed, and onPostExecute then redraws them on the
     * main thread unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio76608 that;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = that.playlist;
            AudioService audioService = that.audioService;
            boolean notifyAdapter = false;

            if (playlist != null && that.cacheService != null) {
                // Read once per run, so one sync either requeues every queued item or none.
                boolean autoDownload = NetworkState.isDownloadAllowed();

                if (audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // On another playlist the comparison uses AudioItem.empty() in place of the
                    // service's current item.
                    AudioItem item = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop also checks isCancelled, so onStop ends a long sync early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        final String filename = audioItem.uri;
                        boolean isCurrentTrack = audioItem.isSameAs(item);
                        if (that.cacheService.contains(filename)) {
                            final CacheItem cacheItem = that.cacheService.getItem(filename);
                            // Cached items whose file is gone are flagged as not cached.
                            // Downloaded items not yet flagged become cached when the file exists,
                            // and are reset to NONE when it is missing.
                            if (cacheItem.cached) {
                                // Reset cached items whose file has been removed
                                if (!that.cachedFileExists(cacheItem.fileName)) {
                                    that.cacheService.setItemFlag(filename, false);
                                    notifyAdapter = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (that.cachedFileExists(cacheItem.fileName)) {
                                    that.cacheService.setItemFlag(filename, true);
                                }
                                else {
                                    that.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                }
                                notifyAdapter = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items are sent to the download queue again only when
                            // downloading is allowed and the item is downloadable and not a live
                            // stream.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if ((audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                                    that.cacheService.enqueueDownload(audioItem.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrentTrack)) {
                                that.cacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                notifyAdapter = true;
                            }
                        }
                        // The service's current track takes its state from the service: STREAMING
                        // or PLAYING while playing, PAUSED when paused. A stopped current track is
                        // skipped and does not count as a change.
                        if (samePlaylist && isCurrentTrack) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    that.cacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    that.cacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else {
                                if (!audioService.isPaused()) {
                                    continue;
                                }
                                that.cacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
                            }
                            notifyAdapter = true;
                        }
                    }
                }
                else {
                    // With no audio service only the cached-file reconciliation runs; items that
                    // match their files are skipped.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        final String filename = audioItem.uri;
                        if (that.cacheService.contains(filename)) {
                            final CacheItem cacheItem = that.cacheService.getItem(filename);
                            if (cacheItem.cached) {
                                if (that.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                that.cacheService.setItemFlag(filename, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (that.cachedFileExists(cacheItem.fileName)) {
                                    that.cacheService.setItemFlag(filename, true);
                                }
                                else {
                                    that.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                }
                            }
                            notifyAdapter = true;
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService service = that.cacheService;
            }
            // Boxed to fit the raw AsyncTask result type; onPostExecute unboxes it.
            return new Boolean(notifyAdapter);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            // Redraws only when something changed, the task was not cancelled and the list view
            // still exists.
            Boolean doNotify = (Boolean) o;
            if (!isCancelled() && doNotify && that.recyclerView != null) {
                RecyclerView.Adapter adapter = that.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
