/*
 * Shows one radio playlist in a RecyclerView and drives its playback through a bound AudioService,
 * while a bound AudioCacheService keeps track of downloaded copies of the tracks. The playlist is
 * either built at once from resource arrays or, when those arrays make it expandable, requested
 * from Radio76611_PlaylistManager by intent. In the second case PlaylistManagerReceiver receives
 * it, adopts the manager's static current playlist, hands it to the audio service and rebinds the
 * adapter. Playback state reaches the screen through local broadcasts to AudioServiceReceiver and
 * a once-a-second progress runnable, and user actions go back to the service as start-service
 * intents built from the service's action strings. onStart binds both services and registers the
 * three receivers and onStop undoes that, so the service fields are null-checked wherever they are
 * used, and sound actions pass through write-settings and storage-permission steps tracked in
 * shared pending fields.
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
 * Listens for clicks on its own transport controls and for row clicks and row context menus raised
 * by AudioListAdapter, which setupAdapter constructs with this activity passed in its first three
 * argument positions.
 */
public class Radio76611 extends AndromoActivity
  implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Track list view; onCreate assigns it before any other method reads it, and later code calls
     * getAdapter on it directly, so those calls rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
   
    /**
     * Vertical list layout whose first fully visible row is saved as "listIndex" in onPause and
     * before a refresh, and scrolled back to in setupAdapter.
     */
    protected LinearLayoutManager layoutManager;

    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Set from the binder in audioConnection.onServiceConnected and cleared in onDestroy; binding
     * is asynchronous, so until the connection arrives this is null and callers skip service work
     * or fall back to the local playlist.
     */
    private AudioService audioService;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; onStop unbinds only when
     * it is set.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop, so onStart does not issue a second
     * bind while the first connection is still pending.
     */
    private boolean bindingRequested = false;

    /**
     * Each receiver is non-null only while registered with the local broadcast manager; onStart
     * creates and registers the null ones and onStop unregisters them and sets them back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private static boolean firstLaunch = true;

    /**
     * Playlist shown in the list; replaced by the manager's playlist on LOADED or EXPANDED, or by
     * the service's own copy on connection when both identify the same playlist.
     */
    private Playlist playlist;
    /**
     * Whether the resource arrays call for loading through the playlist manager; it picks the load
     * path in onCreate, gates reloads in onRestart and saving in onStop, and is kept across
     * recreation in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next setupAdapter or service connection starts track 0; onCreate clears it,
     * so the track-0 path runs only if something sets it again.
     */
    private boolean autoPlayFirst;
    /**
     * Index from the "AutoPlayTrack" launch extra, -1 meaning none; read only on a fresh launch
     * and reset to -1 once setupAdapter or the service connection has acted on it, so it is used
     * at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * These flags decide which context-menu entries are added and whether a chosen sound or share
     * entry does anything; the ringtone entry also needs isPhoneCapable.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Controls whether the options menu keeps the share item as an always-shown action or removes
     * it.
     */
    private boolean shareMenuVisible = true;

    /**
     * -1 marks it unset; onCreate fills it from StationNames.getDefaultIndex, and the share code
     * passes it to StationNames.getName for the fallback "listening to" text.
     */
    int accentColor = -1;

    /**
     * Content view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Track-info state: the flag is true while the info dialog is meant to be visible and is
     * cleared by its OK button or by cancelling, and the strings hold the sections it displays;
     * all of them go into the instance state so a recreated activity shows the same dialog
     * content.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view, captured on save and re-applied after layout in
     * onPrepareDialog; reset to 0 for each newly fetched item.
     */
    int trackInfoScrollY;
    
    /**
     * Pending sound request carried across the write-settings screen and the permission prompt:
     * the type is 1, 2 or 3 (ringtone, notification, alarm), matching the REQUEST_WRITE_* codes
     * and the context-menu groups, and the index is the track; -1 in either means nothing is
     * pending.
     */
    private int permissionRequestType = -1;
    private int permissionRequestIndex = -1;

    /**
     * Last stream URL whose statistics lookup failed with one of two error codes; isNewBadHtml
     * compares against it so the same URL is not fetched again. Declared volatile, so a write from
     * a task callback is seen by readers on other threads.
     */
    volatile String lastBadHtml;

    /**
     * Item whose details are being fetched; saved as a Parcelable so onCreate can tell that the
     * "getting track info" dialog was up and onPrepareDialog can restart the fetch.
     */
    AudioItem pendingItem;
    /**
     * Running fetch task for the pending item; cancelled when the progress dialog is cancelled and
     * in onDestroy, and cleared when a result is shown.
     */
    TrackInfoTask infoTask;
	
    private LocalBroadcastManager broadcastManager;

    /**
     * Refresh item from the options menu, present only when needRefreshAction was set while the
     * menu was built; its action view is expanded to show progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the playlist is expandable, which keeps the refresh item in the options menu.
     */
    private boolean needRefreshAction;
    /**
     * Records that progress was requested while no refresh item existed yet; onCreateOptionsMenu
     * starts the progress once the item is available, and the flag survives recreation.
     */
    private boolean progressActive;

    /**
     * Ids passed to showDialog and removeDialog and received by onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Permission request codes; requestSetSound uses the pending sound type as the request code,
     * so these equal the type values 1, 2 and 3.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    private static final int REQUEST_WRITE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_ALARM = 3;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio76611_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Builds share text for one item: with a title, the result is the title followed by the
     * non-empty album, year and artist fields in parentheses, comma separated, then the item URI
     * when it is shareable; without a title it is the URI alone. For example, title "Song", empty
     * album, year "1999" and artist "X" give "Song (1999, X)". The result goes through the
     * listening_to format in every case, so a null item still yields that format with an empty
     * argument.
     */
    private String getNowPlayingText(final AudioItem item) {
        String result = "";

        if (item != null) {
            final String title = item.title;

            if (title != null && title.length() > 0) {
                result = title;

                final String albumName = item.album;
                final String albumArtistName = item.year;
                final String artistName = item.artist;

                final boolean haveAlbum = albumName != null && albumName.length() > 0;
                final boolean haveAlbumArtist = albumArtistName != null && albumArtistName.length() > 0;
                final boolean haveArtist = artistName != null && artistName.length() > 0;

                // Parentheses are added only when at least one of the three fields is non-empty,
                // so a bare title stays unchanged.
                if (haveAlbum || haveAlbumArtist || haveArtist) {
                    result = result + " (";

                    if (haveAlbum) {
                        result = result + albumName;

                        if (haveAlbumArtist) {
                            result = result + ", " + albumArtistName;
                        }

                        if (haveArtist) {
                            result = result + ", " + artistName;
                        }
                    } else {
                        if (haveAlbumArtist) {
                            result = result + albumArtistName;

                            if (haveArtist) {
                                result = result + ", " + artistName;
                            }
                        } else if (haveArtist) {
                            result = result + artistName;
                        }
                    }

                    result = result + ")";
                }

                // A shareable URI is appended after a single space.
                if (item.hasShareableUri()) {
                    if (result.length() > 0) {
                        result = result + " ";
                    }

                    result = result + item.uri;
                }
            } else {
                final String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        
        return getString(R.string.listening_to, result);
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing a maximum age in
     * milliseconds; callers pass 0 or 86400000, which is 24 × 60 × 60 × 1000, one day. The outcome
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads to
     * expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio76611.PlaylistManager.action.LOAD",
                null, this, Radio76611_PlaylistManager.class);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76611_playlist.json");
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service: a playlist built
     * from a builder holding only the name, shuffle mode, repeat OFF and this class name as id is
     * published to the manager, then the EXPAND intent names the four arrays and asks for the
     * result to be saved to the playlist file. Progress is shown until a PLAYLIST_EXPANDED
     * broadcast or an ERROR_EXPANDING error stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio76611.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio76611_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio76611/radio_playlist_404187_432666_76611";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Radio76611_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio76611_track_files);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio76611_track_titles);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio76611_track_descriptions);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio76611_track_types);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76611_playlist.json");
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startProgress();
    }
    
    /**
     * Resolves the shuffle mode in this order: the saved "PLAYLIST_MODE" preference, then the
     * local playlist's mode, then the service's, then SEQUENTIAL. A saved name that is not an enum
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String savedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode result = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        
        return result;
    }

    /**
     * App-level preference file holding the shuffle and repeat modes; the list position and
     * playback state go to the activity's own getPreferences file instead.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.dorvavia.Disco.Radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Attaches the playlist to the list, creating the adapter on first use and otherwise swapping
     * its playlist, restores the saved scroll row, starts a cache sync when the cache service is
     * bound, and carries out a pending auto-play. Auto-play starts only when the service is
     * stopped, or paused on a different playlist; with autoPlayTrack 4 and the service paused on
     * this same playlist nothing plays, but autoPlayTrack is still reset to -1.
     */
    private void setupAdapter() {
        // Without the list view nothing is attached and no auto-play happens.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_radio76611));
        } else {
            final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Row saved by savePlaybackPosition; 0 when nothing was saved yet.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // The cache service may not be bound yet; cacheConnection starts its own sync once it is.
        if (audioCacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.radio = this;
            cacheSyncTask.execute();
        }

        // Auto-play needs both the playlist and the bound service; if the service is not bound
        // yet, the pending values stay set for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean shouldPlay;
                final boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    shouldPlay = true;
                } else {
                    shouldPlay = false;
                }

                if (shouldPlay) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;

                autoPlayFirst = false;
            } else {
                // Neither an explicit track nor the first track was requested, so nothing is
                // played.
                if (!autoPlayFirst) {
                    return;
                }

                final boolean shouldPlay;
                final boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    shouldPlay = true;
                } else {
                    shouldPlay = false;
                }

                if (shouldPlay) {
                    playTrack(0);
                }

                autoPlayFirst = false;
            }
        }
    }

    /**
     * Sets up controls and list, restores saved UI state, then chooses how the playlist arrives:
     * built at once from resources, or loaded or expanded by the manager service with the result
     * delivered later by broadcast.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio76611_activity_title);

        final ViewStub controlsStub = findViewById(R.id.music_controls);

        // The controls layout is swapped into the stub here, so the play, pause and stop buttons
        // can be looked up below.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps whatever id the inflated layout's root declares instead of overriding
            // it.
            controlsStub.setInflatedId(View.NO_ID);

            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons are wired once here; updatePlayPauseButtons later switches play and pause
        // visibility.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no value has been chosen yet.
        if (accentColor == -1) {
            accentColor = StationNames.getDefaultIndex(this);
        }

        boolean needRestoreTrackInfoDialog = false;

        // Restores everything onSaveInstanceState wrote; the keys must stay identical on both
        // sides.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means the progress dialog for a fetch was up, which forces a
            // fresh playlist load below.
            if (pendingItem != null) needRestoreTrackInfoDialog = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title text back on screen at once instead of waiting for the service.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The stored progress request is replayed when onCreateOptionsMenu builds the refresh
            // item.
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();

        // Launch extras are read only on a fresh start, so recreation after a rotation does not
        // replay the auto-play.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // If the manager is already busy for this playlist, no new request is sent; its broadcast
        // delivers the result to the receiver registered in onStart.
        final boolean isLoadingOrExpanding =
            Radio76611_PlaylistManager.isLoadingOrExpanding(Radio76611.this);

        if (!isLoadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(Radio76611.this,
                                            R.array.Radio76611_track_types,
                                            R.array.Radio76611_track_files);

            // Expandable playlists load through the manager with a maximum age of 0 when a
            // track-info dialog is being restored and one day otherwise; a normal cold start
            // therefore passes 86400000.
            if (playlistExpandable) {
                needRefreshAction = true;

                boolean doReload = true;

                if (!showingTrackInfo && !needRestoreTrackInfoDialog) {
                    doReload = false;
                }

                loadPlaylist(doReload ? 0L : 86400000L);
            } else {
                // Non-expandable playlists are built here from the resource arrays with the same
                // name, modes and id used by expandPlaylist, and shown immediately.
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio76611/radio_playlist_404187_432666_76611";
                final Playlist.PlaylistExpander loadedBuilder = builder.fromResources(this, R.array.Radio76611_track_files,
                          R.array.Radio76611_track_titles,
                          R.array.Radio76611_track_descriptions,
                          R.array.Radio76611_track_types);
                loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedBuilder.shuffleMode = getShuffleMode();
                loadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
                loadedBuilder.id = getClass().getName();

                playlist = loadedBuilder.build();

                setupAdapter();
            }
        } else {
            // After recreation the restored expandable and refresh flags are kept; only a fresh
            // start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Radio76611.this,
                                                R.array.Radio76611_track_types,
                                                R.array.Radio76611_track_files);
                
                needRefreshAction = playlistExpandable;
            }

            // Shows the refresh progress again for an expansion still running from before.
            if (Radio76611_PlaylistManager.isExpanding(Radio76611.this)) {
                startProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            screenRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's own text color until a swatch arrives.
        applyToolbarColor(-1);
    }

    private int screenRotation = -1;
    
    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A background of -1 means no swatch color, so the controls keep their color; the foreground
     * is applied either way, with -1 again meaning the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            final LinearLayout controls = findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(foregroundColor);
    }

    /**
     * Current tint for controls and text, and a derived accent; both start at the same value until
     * applyToolbarColor recomputes them.
     */
    private int toolbarColor;
    private int toolbarColorOverride = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * Picks the tint: for -1 the text color of the themed toolbar context, left unchanged if the
     * theme attribute is missing, otherwise the given color. The accent is derived from the themed
     * context and that tint. The tint is then applied to the play, pause and stop icons with
     * SRC_IN, so the color follows the icons' alpha, and to the title and elapsed-time text.
     */
    private void applyToolbarColor(final int foregroundColor) {
        if (foregroundColor == -1) {
            final int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                final Context defaultBackgroundColor =
                    ThemeUtils.getThemedContext(this, toolbarTheme);

                final int defaultForegroundColor =
                    ThemeUtils.getTextColor(defaultBackgroundColor);

                toolbarColorOverride = defaultForegroundColor;
            }
        } else {
            toolbarColorOverride = foregroundColor;
        }

        secondaryColor = toolbarColorOverride;

        final int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            final Context defaultBackgroundColor =
                ThemeUtils.getThemedContext(this, toolbarTheme);

            secondaryColor =
                ThemeUtils.getAccentColor(defaultBackgroundColor, toolbarColorOverride);
        }

        final ImageView playImage = findViewById(R.id.play);

        if (playImage != null) {
            playImage.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseImage = findViewById(R.id.pause);

        if (pauseImage != null) {
            pauseImage.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitleTextView = findViewById(R.id.track_title);

        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(toolbarColorOverride);
        }

        final TextView currentTimeTextView = findViewById(R.id.time_current);

        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(toolbarColorOverride);
        }

        final ImageView stopImage = findViewById(R.id.stop);

        if (stopImage != null) {
            stopImage.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds the options menu: share becomes an always-visible action with its icon when
     * shareMenuVisible is set and is removed otherwise; refresh is kept and remembered only when
     * needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();

        final int inflateResId = R.menu.radio_list_options_menu;

        inflater.inflate(inflateResId, menu);

        if (shareMenuVisible) {
            final MenuItem item = menu.findItem(R.id.share);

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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // A progress request made before the menu existed is carried out now that the refresh
            // item is available.
            if (progressActive) {
                startProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle choices save the mode and then return unhandled, so the base class also sees them;
     * repeat choices are handled only when a playlist exists. Refresh saves the list position and
     * re-expands the playlist. Share prefers the service's now-playing text, ignoring its no_track
     * placeholder, plus a shareable URI, then falls back to the playlist's current item and
     * finally to the station name.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        final boolean handled;

        switch (itemId) {
            case R.id.shuffle_mode_on: {
                setShuffleModeIfNoService(Playlist.ShuffleMode.SHUFFLE, null);

                handled = false;

                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleModeIfNoService(Playlist.ShuffleMode.SEQUENTIAL, null);

                handled = false;

                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatModeIfNoService(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatModeIfNoService(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }

                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatModeIfNoService(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }

                break;
            }

            // Shows a fixed message whatever the playback state.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                
                handled = true;

                break;
            }

            case R.id.refresh: {
                savePlaybackPosition();

                expandPlaylist();

                final String eventName = getEventName();
                final String contentName = getActivityTitleForAnalytics();
                
                handled = true;
                
                break;
            }
            
            case R.id.stop: {
                if (audioService != null) {
                    final String stopAction = audioService.getStopAction();
                    
                    final Intent intent = new Intent(stopAction, null, this, audioService.getClass());
                    
                    startService(intent);
                }

                handled = true;
                
                break;
            }
            
            case R.id.share: {
                String nowPlayingText = "";
                
                // The service's text is used only when it holds a track; otherwise the local
                // playlist's current item is described, if one is selected.
                if (audioService != null && audioService.hasTrack()) {
                    final String title = audioService.getNowPlayingText();
                    
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();
                    
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        
                        nowPlayingText = nowPlayingText + currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                    }
                }
                
                // Last fallback so that something is shared even without a track: the station name
                // from StationNames.
                if (nowPlayingText.length() == 0) {
                    final String musicName = StationNames.getName(this, accentColor);
                    nowPlayingText = getString(R.string.listening_to, musicName);
                }
                
                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                
                startActivity(sendIntent);
                
                handled = true;

                break;
            }
            
            default: {
                handled = false;

                break;
            }
        }

        if (handled) {
            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }

    /**
     * On return from the system write-settings screen, a granted permission and a pending sound
     * request continue through requestSetSound, which checks the storage permission next;
     * otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestType != -1 && permissionRequestIndex != -1) {
                    requestSetSound(permissionRequestType, permissionRequestIndex);
                }
            } else {
                permissionRequestType = -1;
                permissionRequestIndex = -1;
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The group id encodes the action and the item id carries the track index, which
     * onContextItemSelected reads back. The track-info entry needs a non-null item, and the
     * ringtone entry also needs a phone-capable device.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the track index and the group id selects the action. Each listed group
     * returns true even when its feature flag is off or nothing was done, so the base class sees
     * only unlisted groups and an id of -1.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int index = item.getItemId();
        
        if (index != -1) {
            boolean result = false;
            
            final int groupId = item.getGroupId();
            
            switch (groupId) {
                // Sound entries first need the write-settings permission: with it, requestSetSound
                // checks the storage permission; without it, requestWriteSettings asks first and
                // onActivityResult resumes the request.
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }

                    result = true;

                    break;
                }
                
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    
                    result = true;
                    
                    break;
                }
                
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }

                    result = true;
                    
                    break;
                }

                // Shares the chosen item's text, or shows an error toast when the playlist or the
                // item is missing.
                case 4: {
                    if (shareEnabled) {
                        String nowPlayingText = "";
                        
                        Intent sendIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                        
                            if (audioItem != null) {
                                nowPlayingText = getNowPlayingText(audioItem);

                                if (nowPlayingText.length() == 0) {
                                    final String musicName = StationNames.getName(this, accentColor);
                                    nowPlayingText = getString(R.string.listening_to, musicName);
                                }
                                
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }

                    result = true;

                    break;
                }

                // Remembers the item and shows the progress dialog; onPrepareDialog for that
                // dialog starts the actual fetch.
                case 6: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            audioItem.type.isLiveStream();

                            pendingItem = audioItem;

                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    result = true;

                    break;
                }

                // Download then play: a PLAY intent for the track is wrapped in a PendingIntent,
                // together with a PendingIntent that reloads the playlist file through the
                // manager, and handed to the cache service to fire after downloading. Fresh
                // IdGenerator request codes keep these PendingIntents from matching earlier ones.
                // Live streams and items that are not downloadable are skipped.
                case 11: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        
                        if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                            final Radio76611 audio = Radio76611.this;
                            final int requestCode = IdGenerator.next();
                            final Playlist playlistRef = playlist;
                            final String streamURI = audioItem.uri;
                            final String title = audioItem.title;

                            final Intent intent = new Intent("com.dorvavia.Disco.Radio.audio.action.PLAY",
                                                             null, audio, AudioService.class);

                            intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", index);
                            intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);

                            if (playlistRef != null) {
                                intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_ID", playlistRef.id);
                            }

                            intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio76611_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.dorvavia.Disco.Radio.extra.TITLE", title);
                            }
                            
                            final Intent loadIntent =
                                Radio76611_PlaylistManager.createLoadIntent(audio, "Radio76611_playlist.json");

                            final PendingIntent loadPendingIntent =
                                PendingIntent.getService(Radio76611.this, IdGenerator.next(), loadIntent, 0);

                            intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            final PendingIntent playPendingIntent =
                                PendingIntent.getService(Radio76611.this, requestCode, intent, 0);

                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent starts the service with autoplay set and
                            // the same PendingIntent.
                            if (playPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(streamURI, false, true, playPendingIntent);
                                } else {
                                    final Intent cacheIntent = new Intent(
                                        "com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                    cacheIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", streamURI);
                                    cacheIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra(
                                        "com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT", playPendingIntent);

                                    startService(cacheIntent);
                                }

                                final String eventName = getEventName();
                                final String contentName = getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Radio76611.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    result = true;

                    break;
                }

                // Queues a download without playing it, directly or through a DOWNLOAD intent with
                // autoplay false.
                case 12: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        
                        if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri);
                            } else {
                                final Intent intent = new Intent(
                                    "com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                
                                intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false);
                                
                                startService(intent);
                            }
                        }
                    }

                    result = true;

                    break;
                }

                // Cancelling needs the bound cache service; without it nothing happens.
                case 13: {
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }

                    result = true;

                    break;
                }

                // Both groups start playback of the chosen track through playTrack.
                case 14:
                case 15: {
                    playTrack(index);

                    final String eventName = getEventName();
                    final String contentName = getActivityTitleForAnalytics();
                    result = true;

                    break;
                }

                // Pauses only when the service is on this playlist and the chosen row is its
                // current track; other rows are ignored.
                case 16: {
                    if (audioService != null && playlist != null) {
                        final boolean needPlay;

                        final boolean playingThisPlaylist =
                            (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));

                        if (playingThisPlaylist) {
                            needPlay = true;
                        } else {
                            needPlay = false;
                        }
                        
                        if (needPlay) {
                            audioService.playerType = 3;
                            audioService.setAutoPlayOnLoad(false);

                            final Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            
                            startService(intent);
                        }
                    }

                    result = true;

                    break;
                }

                // Same check as for pause, sending the service's stop action instead.
                case 17: {
                    if (audioService != null && playlist != null) {
                        final boolean needPlay;

                        final boolean playingThisPlaylist =
                            (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));

                        if (playingThisPlaylist) {
                            needPlay = true;
                        } else {
                            needPlay = false;
                        }

                        if (needPlay) {
                            audioService.playerType = 3;
                            audioService.setAutoPlayOnLoad(false);

                            final Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            
                            startService(intent);
                        }
                    }

                    result = true;

                    break;
                }

                // Restart from the beginning: the current track of this playlist is replayed, and
                // for any row the cached play position is reset to 0 when the cache service is
                // bound; the list is redrawn only if something changed.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean needRefresh = false;

                        final boolean playingThisPlaylist =
                            (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));

                        if (playingThisPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoPlayOnLoad(false);
                            
                            audioService.replay();

                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            }

                            needRefresh = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                                needRefresh = true;
                            }
                        }

                        if (needRefresh) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    result = true;

                    break;
                }

                // Deletes the cached copy, directly or through a DELETE intent when the cache
                // service is not bound.
                case 19: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                final Intent intent = new Intent(
                                    "com.dorvavia.Disco.Radio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                
                                intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
                                
                                startService(intent);
                            }
                        }
                    }

                    result = true;

                    break;
                }
            }
            
            if (result) {
                return true;
            }
        }
        
        return super.onContextItemSelected(item);
    }
    
    /**
     * Writes the keys onCreate reads back; the pending item is stored only when present, and the
     * dialog scroll offset only while the info dialog is showing and its view exists.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View view = trackInfoView.findViewById(R.id.scrollview);

                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Stores the deferred-progress flag so a refresh spinner requested before recreation is
        // shown again.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private boolean configChanging;

    /**
     * Marks that a configuration change is retaining state; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the list row and playback state whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackPosition();

        configChanging = false;
    }
    
    /**
     * Reloads the content ad into the same container when a delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * On return from the background, an expandable playlist is refreshed by the manager's status:
     * EXPANDED runs the expansion again, SAVED reloads the file with a one-day maximum age, and
     * other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            final PlaylistStatus playlistStatus = Radio76611_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();

                return;
            }

            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Reads the player type preference, binds the audio and cache services if needed, registers
     * the three local receivers and redraws the now-playing area from a service that is already
     * bound.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // The bind request carries the START action and the same player-type extra value used by
        // the other intents this class sends to the service.
        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;

            final Intent intent = new Intent(
                "com.dorvavia.Disco.Radio.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the audio cache service, which the cache connection then syncs.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Receives state, title, position, track and error broadcasts from the audio service; the
        // receiver ignores them unless the service is playing this playlist.
        if (audioReceiver == null) {
            final IntentFilter filter =
                new IntentFilter("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Results from SetRingtoneService arrive here.
        if (ringtoneReceiver == null) {
            final IntentFilter filter =
                new IntentFilter("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist manager results for this radio's own action prefix.
        if (playlistReceiver == null) {
            final IntentFilter filter =
                new IntentFilter("com.dorvavia.Disco.Radio.Radio76611.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio76611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio76611.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio76611.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio76611.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // When the service is still bound from before, this redraws title, time and buttons at
        // once; on a first start the connection callback does it.
        updateNowPlaying();
    }

    /**
     * Saves an expandable playlist unless the manager is still saving or expanding it, then
     * cancels the cache sync, unbinds both services, unregisters the receivers and stops the UI
     * timers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio76611_PlaylistManager.isSavingOrExpanding(Radio76611.this)) {
                savePlaylistToFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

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
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (blinkController != null) {
            blinkController.stop();
        }

        // Cleared so the next updateNowPlaying finds the title view again and re-reads the title
        // from the service, and the seek bar is looked up again on the next stop.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh progress and drops any deferred request.
        stopProgress();
    }
    
    /**
     * Cancels a running info fetch and drops references before the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * On connection the activity takes the service from the binder, redraws the now-playing state
     * and resumes blinking if this playlist is paused. A service without a playlist receives the
     * local one, and a service already on the same playlist has its copy adopted locally and by
     * the adapter, so the list shows the service's current track. A pending auto-play then runs,
     * here without the stopped-or-paused check that setupAdapter applies.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className,
                                       final IBinder localBinder) {
            ServiceBinder binder = (ServiceBinder)localBinder;

            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateNowPlaying();

            if (audioService != null) {
                if (isPlayingThisPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();

                // A missing or empty service playlist is replaced by the local one, with auto-play
                // on load switched off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 3;
                    audioService.setAutoPlayOnLoad(false);
                } else {
                    // Different playlists are left alone; the service keeps playing its own.
                    final boolean copyFromService =
                        playlist.isSamePlaylist(servicePlaylist);

                    if (copyFromService) {
                        playlist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlayOnLoad(false);
                        
                        final AudioListAdapter adapter =
                            (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;

                    autoPlayFirst = false;
                } else {
                    if (autoPlayFirst) {
                        playTrack(0);

                        autoPlayFirst = false;
                    }
                }
            }
        }

        // Only the flag is cleared; the service reference stays until onDestroy.
        @Override
        public void onServiceDisconnected(final ComponentName className) {
            serviceBound = false;
        }
    };

    private CacheSession pendingCacheRequest;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Once connected, the cache service is pointed at its data file and prefetches this radio's
     * cache file, and a sync task reconciles the list with the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className,
                                       final IBinder localBinder) {
            ServiceBinder binder = (ServiceBinder)localBinder;
            
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");

            final String filename = "Radio76611_cache.dat";
            audioCacheService.prefetch(filename);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.radio = Radio76611.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            cacheBound = false;
            pendingCacheRequest = null;
        }
    };

    /**
     * A single reused toast, so a new message replaces the visible one instead of queuing behind
     * it.
     */
    private Toast toast = null;
    
    private void showToast(final String message) {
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
     * Applies the shuffle mode to the local playlist and, when bound, to the service's playlist,
     * then stores it under "PLAYLIST_MODE" with a synchronous commit so getShuffleMode reads it
     * back; a non-empty message is shown as a toast.
     */
    private void setShuffleModeIfNoService(final Playlist.ShuffleMode shuffleMode,
                                           final String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        final Playlist servicePlaylist;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        final SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();

            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the repeat mode through the service and to the local playlist, stores it under
     * "REPEAT_MODE", then shows the optional toast.
     */
    private void setRepeatModeIfNoService(final Playlist.RepeatMode repeatMode,
                                          final String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        final SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();

            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Views looked up lazily; onStop sets the title view and seek bar to null so they are found
     * again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    
    /**
     * Stores the first fully visible row under "listIndex", using 0 when no row is fully visible
     * (-1), plus the playlist's playback state name and current index, in the activity's private
     * preferences.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            final int initialPositionIndex =
                layoutManager.findFirstCompletelyVisibleItemPosition();
            
            final int listIndex =
                ((initialPositionIndex == -1) ? 0 : initialPositionIndex);
            
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                final SharedPreferences.Editor edit = prefs.edit();

                if (edit != null) {
                    edit.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and its playlist is the same playlist as the local one;
     * the UI updates driven by the service depend on this.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result =
            (audioService != null && playlist != null &&
             playlist.isSamePlaylist(audioService.getPlaylist()));
        
        return result;
    }
    
    /**
     * Last text put into the title view; saved across recreation and compared with the no_track
     * placeholder when playback stops.
     */
    private String statusText;
    
    /**
     * Records the text even when the view cannot be found yet, so it is saved and can be restored.
     */
    private void setTrackTitle(final String title) {
        this.statusText = title;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks the time view up lazily; the blink and progress code use the same cached field.
     */
    private void setCurrentTimeText(final String elapsedTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        
        if (currentTimeView != null) {
            currentTimeView.setText(elapsedTime);
        }
    }

    /**
     * Publishes the local playlist to the manager and then asks it to write the playlist file.
     */
    private void savePlaylistToFile() {
        final Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio76611.PlaylistManager.action.SAVE",
                null, this, Radio76611_PlaylistManager.class);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME",
                        "Radio76611_playlist.json");

        Radio76611_PlaylistManager.setCurrentPlaylist(playlist);
        
        startService(intent);
    }

    /**
     * The parent check uses the shared static helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        boolean reachable = helper.isReachable(this, "material");

        return reachable;
    }

    private static AndromoActivity.ParentChecker helper =
        new AndromoActivity.ParentChecker();

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the event name "radio_event": "Radio" lowercased to "radio", then "_event" appended.
     */
    private static String getEventName() {
        String result = "Radio";

        result = result.toLowerCase();

        result = result + "_event";

        return result;
    }

    /**
     * Returns true if the cached copy of a downloaded file exists on disk.
     */
    private boolean isCachedFilePresent(final String localFile) {
        // False without a bound cache service or a file name; otherwise the service resolves the
        // name to a path and the file's existence is checked.
        return audioCacheService != null && localFile != null && localFile.length() > 0
            && new File(audioCacheService.getFilePath(localFile)).exists();
    }

    /**
     * Reconciles cache entries with the files on disk and with the service's playback state in the
     * background; radio must be set before execute, and the task keeps a reference to the
     * activity.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio76611 radio;

        @Override
		protected final void onCancelled() {
        }

        @Override
		protected final Object doInBackground(final Object[] args) {
            // Snapshot of the activity's fields taken once, so the loop works on the same playlist
            // and service throughout.
            final Playlist radioPlaylist = radio.playlist;
            final AudioService radioAudioService = radio.audioService;
            boolean needRefresh = false;

            if (radioPlaylist != null &&
                radio.audioCacheService != null) {
                // Queued downloads are resumed only when NetworkState allows downloading.
                final boolean wifiConnected =
                    NetworkState.isDownloadAllowed();

                if (radioAudioService != null) {
                    final boolean playingThisPlaylist =
                        radioPlaylist.isSamePlaylist(radioAudioService.getPlaylist());
                    
                    // When another playlist is playing, the comparison target is
                    // AudioItem.empty(), so isCurrentItem is decided against that instead of a
                    // track of this playlist.
                    final AudioItem currentItem =
                        playingThisPlaylist ? radioAudioService.getCurrentItem() : AudioItem.empty();

                    final int playlistTracks =
                        radioPlaylist.size();
                    
                    for (int index = 0; index < playlistTracks; index++) {
                        if (isCancelled()) {
                            break;
                        }
                        
                        final AudioItem item =
                            radioPlaylist.getItem(index);
                        
                        if (item != null) {
                            final String file = item.uri;
                            
                            final boolean isCurrentItem =
                                item.isSameAs(currentItem);
                            
                            if (radio.audioCacheService.contains(file)) {
                                final CacheItem cacheItem =
                                    radio.audioCacheService.getItem(file);
                                
                                // The downloaded flag is cleared when the local file is gone. An
                                // entry in state DOWNLOADED without the flag gets the flag back
                                // with the file present; otherwise it drops to NONE.
                                if (cacheItem.cached) {
                                    if (!radio.isCachedFilePresent(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemFlag(file, false);

                                        needRefresh = true;
                                    }
                                } else if (cacheItem.state ==
                                           CacheItem.CacheState.DOWNLOADED) {
                                    if (radio.isCachedFilePresent(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemFlag(file, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(file, CacheItem.CacheState.NONE);
                                    }
                                    
                                    needRefresh = true;
                                }
                                
                                final CacheItem.CacheState itemState = cacheItem.state;
                                
                                // Queued entries are enqueued again when allowed; entries still
                                // marked PLAYING or STREAMING that are not the current track of
                                // this playlist are set to STOPPED.
                                if (wifiConnected &&
                                    itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING ||
                                            itemState == CacheItem.CacheState.STREAMING) &&
                                           (!playingThisPlaylist || !isCurrentItem)) {
                                    radio.audioCacheService.setItemStatus(file, CacheItem.CacheState.STOPPED);
                                    
                                    needRefresh = true;
                                }
                            }
                            
                            // The current track's entry is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; in any other state
                            // continue skips marking a refresh.
                            if (playingThisPlaylist && isCurrentItem) {
                                if (radioAudioService.isPlaying()) {
                                    if (radioAudioService.isStreaming()) {
                                        radio.audioCacheService.setItemStatus(file, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setItemStatus(file, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (radioAudioService.isPaused()) {
                                    radio.audioCacheService.setItemStatus(file, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                
                                needRefresh = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the downloaded flag and state are
                    // reconciled; continue skips entries whose flag and file already agree.
                    final int playlistTracks =
                        radioPlaylist.size();

                    for (int index = 0; index < playlistTracks; index++) {
                        if (isCancelled()) {
                            break;
                        }
                        
                        final AudioItem item =
                            radioPlaylist.getItem(index);
                        
                        if (item != null) {
                            final String file = item.uri;

                            if (radio.audioCacheService.contains(file)) {
                                final CacheItem cacheItem =
                                    radio.audioCacheService.getItem(file);
                                
                                if (cacheItem.cached) {
                                    if (!radio.isCachedFilePresent(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemFlag(file, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (radio.isCachedFilePresent(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemFlag(file, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(file, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                needRefresh = true;
                            }
                        }
                    }
                }
            }

            // Boxed for the raw AsyncTask signature and read back in onPostExecute.
            return new Boolean(needRefresh);
        }

        @Override
		protected final void onPostExecute(final Object needRefreshParam) {
            // Runs on the main thread and redraws the list only if the background pass changed
            // something and the task was not cancelled.
            final Boolean needRefresh = (Boolean)needRefreshParam;

            if (!isCancelled()) {
                if (needRefresh) {
                    if (radio.recyclerView != null) {
                        final RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Latest sync task; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Shows the info for a stream; the UI work is posted to the handler because callers include
     * task callbacks. With stream info the title becomes the item title, a blank line and the song
     * title, for example "Station", a blank line, "Song". The statistics text lists status,
     * current and unique listeners, peak, maximum and bitrate, and a status of 0 reads as offline.
     * Without info only the item title and description are shown.
     */
    private void showTrackInfo(final AudioItem itemArg, final StreamInfo info) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Radio76611.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                        String metaText;
                        
                        // The comparison with StreamInfo.empty() uses identity, so only that exact
                        // object counts as no info.
                        if (info != null && info != StreamInfo.empty()) {
                            final String lineSeparator = System.getProperty("line.separator");

                            if (info.getSongTitle().length() > 0) {
                                trackInfoTitle = itemArg.title + lineSeparator +
                                    lineSeparator + info.getSongTitle();
                            } else {
                                trackInfoTitle = itemArg.title;
                            }

                            final int statusStringId =
                                (info.status != 0) ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline;

                            metaText =
                                getString(statusStringId) + lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                        } else {
                            trackInfoTitle = itemArg.title;
                            metaText = "";
                        }

                        trackInfoShoutcast = metaText;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";

                        trackInfoDescription =
                            itemArg.description;

                        trackInfoScrollY = 0;

                        showingTrackInfo = true;

                        showDialog(DIALOG_TRACK_INFO);

                        final String badHtml = itemArg.uri;

                        isNewBadHtml(badHtml);
                    }
                });
        }
    }
	
	/**
	 * True when the URL is present and differs from the last failed one; after a failure on URL A,
	 * A gives false and B gives true.
	 */
	private boolean isNewBadHtml(final String html) {
		return (html != null && !html.equals(lastBadHtml));
	}
	
    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(final String promptText,
                                   final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
        .setMessage(promptText)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }

    /**
     * Hands the new playlist to the audio service, keeping the service's current track selected.
     */
    private void mergeIntoService(final Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist; a service without a playlist
        // gets the new one with no state copied.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.ensureInitialized();

                // playlist is the field, which the receiver has already set to newPlaylist before
                // calling.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playing some other playlist is left untouched.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept when it still points at the service's current
                    // item; otherwise the item is searched in the new playlist by equality, then
                    // by URI. If the current track moved from index 3 to 5, indexOf returns 5; a
                    // result of -1 leaves the new playlist's selection as it was.
                    int currentTrack = servicePlaylist.getCurrentIndex();

                    if (currentTrack == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        final AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            currentTrack = newPlaylist.indexOf(item);

                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }
    
    /**
     * Selects the track locally; then, when the adapter has an item at that index and the service
     * is bound, hands the playlist to the service and sends its play action with the track index.
     * Clearing trackTitleView makes the next updateNowPlaying reload the title from the service.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        
        final AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlayOnLoad(false);

            final String playAction = audioService.getPlayAction();
            
            final Intent intent = new Intent(playAction, null, this, audioService.getClass());
            
            intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            trackTitleView = null;

            // If the binding dropped, the same intent is used to bind again and the redraw is left
            // to onServiceConnected.
            if (!serviceBound) {
                bindingRequested = true;
            
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);

                return;
            }

            updateNowPlaying();
        }
    }

    @Override
    public void onItemClick(final int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);
        
        final String eventName = getEventName();
        final String contentName = getActivityTitleForAnalytics();
    }

    /**
     * A dialog is created once per id and reused by showDialog until removeDialog; its content is
     * filled in onPrepareDialog each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        final Dialog dialog;

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running fetch and forgets the pending item, so a later save
                // does not restore the progress dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;

                                pendingItem = null;

                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });

                dialog = progressDialog;

                break;
            }

            // The info view is kept in trackInfoView for onPrepareDialog and for saving the scroll
            // offset.
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                final AlertDialog.Builder builder =
                    new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // Clearing the flag stops onSaveInstanceState from restoring the
                            // dialog.
                            showingTrackInfo = false;
                        }
                    })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });

                final AlertDialog alertDialog =
                    builder.create();

                dialog = alertDialog;

                break;
            }
                
            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }
    
	/**
	 * Shows refresh progress by expanding the refresh item's action view. When the menu has not
	 * been built yet, progressActive is set instead; onCreateOptionsMenu calls this again once the
	 * item exists, which then clears the flag.
	 */
	private void startProgress() {
		boolean actionAvail;
		
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			actionAvail = false;
		} else {
			actionAvail = true;
		}
		
		progressActive = actionAvail;
	}
	
	/**
	 * Collapses the refresh action view if present and drops any deferred request.
	 */
	private void stopProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		progressActive = false;
	}
	
    /**
     * For the info dialog, fills each section and hides a section together with its heading and
     * divider line when its text is null or empty; the title falls back to track_has_no_title. For
     * the progress dialog, starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView =
                    trackInfoView.findViewById(R.id.title_text);
                
                final String titleText;
                
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleText = trackInfoTitle;
                } else {
                    titleText = getString(R.string.track_has_no_title);
                }
                
                if (titleTextView != null) {
                    titleTextView.setText(titleText);
                }
                
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                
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

                final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                final View albumLineView = trackInfoView.findViewById(R.id.album_line);
                final TextView albumTextView = trackInfoView.findViewById(R.id.album_text);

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

                final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                final View yearLineView = trackInfoView.findViewById(R.id.year_line);
                final TextView yearTextView = trackInfoView.findViewById(R.id.year_text);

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

                final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);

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

                final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionTextView =
                    trackInfoView.findViewById(R.id.description_text);
                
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

                        // The scroll is restored in a posted runnable, after the text has been
                        // laid out, so the saved offset fits the content.
                        final ScrollView scrollView =
                            trackInfoView.findViewById(R.id.scrollview);
                        
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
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
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams fetch statistics unless their URL is the last one that failed, in which
            // case empty info is shown at once; other items read tag data from an asset descriptor
            // or from the URI through a file task.
            final AudioItem itemArg = pendingItem;
        
            if (itemArg != null) {
                final boolean isLiveStreaming;
                
                if (itemArg.type.isLiveStream()) {
                    isLiveStreaming = true;
                } else {
                    isLiveStreaming = false;
                }

                if (isLiveStreaming) {
                    final boolean isNewBadHtml =
                        isNewBadHtml(itemArg.uri);

                    if (isNewBadHtml) {
                        pendingItem = itemArg;
                        
                        final StreamInfoTask.ResultListener callback =
                            new StreamInfoTask.ResultListener() {
                                @Override
                                public void onResult(final StreamInfo info) {
                                    showTrackInfo(itemArg, info);
                                }

                                @Override
                                public void onError(final String url, final int errorCode) {
                                    // Only error codes -3 and -1 keep the url in lastBadHtml.
                                    if (errorCode == StreamInfoTask.ERROR_NO_SERVER || errorCode == StreamInfoTask.ERROR_NOT_STATS_PAGE) {
                                        lastBadHtml = url;
                                    }
                                }
                            };
                        
                        final StreamInfoTask task =
                            new StreamInfoTask(callback);
                        
                        infoTask = task;
                        
                        // The task's result or error is delivered to the callback above, and
                        // results go through showTrackInfo.
                        task.execute(new String[] {itemArg.uri});
                    } else {
                        showTrackInfo(itemArg, StreamInfo.empty());
                    }
                } else {
                    pendingItem = itemArg;

                    // Fills the sections from the tag data of a file or asset.
                    final TrackInfoCallback callback =
                        new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                infoTask = null;
                                trackInfoTitle = itemArg.title;

                                // A null result leaves artist, album and year empty, so nothing
                                // of an earlier track is shown.
                                if (info != null) {
                                    trackInfoArtist = info.artist;
                                    trackInfoAlbum = info.album;
                                    trackInfoYear = info.year;
                                } else {
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                }

                                trackInfoShoutcast = "";
                                trackInfoDescription = itemArg.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                pendingItem = null;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                    
                    // Assets are opened relative to the playlist folder when it is set; folder
                    // "audio" and URI "a.mp3" open "audio/a.mp3".
                    if (itemArg.isAsset()) {
                        final MetadataLoader task =
                            new MetadataLoader(callback);
                        
                        infoTask = task;
                        
                        try {
                            String uri = itemArg.uri;
                            
                            final String assetFolder = playlist != null ? playlist.folder : null;
                            
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                uri = assetFolder + "/" + uri;
                            }
                            
                            final AssetFileDescriptor fd =
                                getAssets().openFd(uri);
                            
                            task.execute(new AssetFileDescriptor[] {fd});
                        } catch (IOException e) {
                            e.printStackTrace();

                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                                            showTrackInfo(itemArg, StreamInfo.empty());
                                        }
                                    });
                            }
                        }
                    } else {
                        final FileInfoTask task =
                            new FileInfoTask(callback);

                        infoTask = task;

                        task.execute(new String[] {itemArg.uri});
                    }
                }
            } else {
                // Without a pending item the progress dialog is removed in a posted runnable,
                // after onPrepareDialog returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                }
            }
        }
    }

    /**
     * Handles playlist manager broadcasts. LOADED and EXPANDED adopt the manager's current
     * playlist with the old playlist's repeat mode. NOT_LOADED falls back to expanding from
     * resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.dorvavia.Disco.Radio.Radio76611.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // songStarted is true when the service has no playlist or holds the same playlist
                // as the current local one, checked before the local playlist is replaced; such a
                // service is then given the new playlist.
                final boolean songStarted;

                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)) {
                        songStarted = true;
                    } else {
                        songStarted = false;
                    }
                } else {
                    songStarted = false;
                }

                // The repeat mode comes from the outgoing playlist and the shuffle mode from
                // getShuffleMode, so a reload keeps the user's choices.
                final Playlist.RepeatMode repeatMode =
                    playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                final Playlist.ShuffleMode shuffleMode =
                    getShuffleMode();

                final Playlist eachPlaylist =
                    Radio76611_PlaylistManager.getCurrentPlaylist();

                if (eachPlaylist != null) {
                    playlist = eachPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeIntoService(playlist);

                    setupAdapter();

                    // After a load the playlist is written back to the file through the manager.
                    savePlaylistToFile();

                    if (songStarted) {
                        audioService.setPlaylist(playlist);

                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // A paused service on this playlist gets the blinking time display again.
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlaybackState() ==
                                AudioService.PlaybackState.Paused) {
                                if (blinkController != null) {
                                    blinkController.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.dorvavia.Disco.Radio.Radio76611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.dorvavia.Disco.Radio.Radio76611.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean songStarted;

                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)) {
                        songStarted = true;
                    } else {
                        songStarted = false;
                    }
                } else {
                    songStarted = false;
                }

                final Playlist.RepeatMode repeatMode =
                    playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                final Playlist.ShuffleMode shuffleMode =
                    getShuffleMode();

                final Playlist eachPlaylist =
                    Radio76611_PlaylistManager.getCurrentPlaylist();

                if (eachPlaylist != null) {
                    playlist = eachPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeIntoService(playlist);

                    setupAdapter();

                    if (songStarted) {
                        audioService.setPlaylist(playlist);

                        audioService.playerType = 3;
                    }
                }

                // The expansion has finished, so the refresh progress stops even when no playlist
                // came back.
                stopProgress();
            } else if ("com.dorvavia.Disco.Radio.Radio76611.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dorvavia.Disco.Radio.Radio76611.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, otherwise valueOf throws;
                // only ERROR_EXPANDING needs handling, to stop the progress.
                final String statusText =
                    intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    final PlaylistStatus playlistStatus =
                        PlaylistStatus.valueOf(statusText);
                    
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }

                        case ERROR_EXPANDING: {
                            stopProgress();

                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Updates the transport area from audio service broadcasts, but only while the service's
     * playlist is this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED".equals(action)) {
                final String stateText =
                    intent.getStringExtra("com.dorvavia.Disco.Radio.extra.STATE");

                final int playerType =
                    intent.getIntExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 0);
                
                // The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
                final AudioService.PlaybackState state =
                    AudioService.PlaybackState.valueOf(stateText);
                
                switch (state) {
                    // Preparing shows the service's text, switches to the pause button, stops
                    // blinking with the time visible and resets the position to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            final String status = audioService.getNowPlayingText();

                            setTrackTitle(status);
                        }

                        updatePlayPauseButtons(true);

                        if (blinkController != null) {
                            if (currentTimeView != null) {
                                blinkController.stop();

                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;
                    }
                    
                    case Playing: {
                        updateNowPlaying();

                        updatePlayPauseButtons(true);

                        if (blinkController != null) {
                            if (currentTimeView != null) {
                                blinkController.stop();

                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;
                    }

                    // Paused brings back the play button and starts the elapsed time blinking.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinkController != null) {
                            blinkController.start();
                        }

                        break;
                    }
                    
                    // Stopped resets position and time, shows play, stops blinking, and clears the
                    // title unless it already shows the no_track placeholder.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        
                        updatePlayPauseButtons(false);

                        if (blinkController != null) {
                            if (currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }

                    default: {
                        break;
                    }
                }

                // Each state change redraws the list so the rows reflect the new playback state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is updated only once it has been found; the time text is updated
                // either way.
                if (seekBar != null) {
                    final int seekPosition =
                        intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    final int seekPosition =
                        intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);

                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty title becomes the no_track placeholder; a non-empty one received while
                // stopped blanks the title instead, unless the title already shows the
                // placeholder.
                String intentText =
                    intent.getStringExtra("com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT");
                
                if (intentText == null || intentText.length() == 0) {
                    intentText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        final AudioService.PlaybackState state =
                            audioService.getPlaybackState();
                        
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                intentText = "";
                            }
                        }
                    }
                }
                
                setTrackTitle(intentText);
            } else if ("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dorvavia.Disco.Radio.broadcast.ERROR".equals(action)) {
                // Service errors replace the title text.
                final String messageText =
                    intent.getStringExtra("com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE");
                
                if (messageText != null) {
                    setTrackTitle(messageText);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label for messages; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(final int type) {
        final String soundTypeName;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                soundTypeName = getString(R.string.ringtone);

                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                soundTypeName = getString(R.string.notification_sound);

                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                soundTypeName = getString(R.string.alarm_sound);

                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return soundTypeName;
    }

    /**
     * Hands one track to SetRingtoneService as the given sound type, with the playlist folder. It
     * refuses with a toast when external storage is not mounted, the item cannot be found, it is a
     * live stream, or a ringtone is asked for on a device without phone capability.
     */
    private void setAsSound(final int itemIndex, final int type) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            final String soundTypeName =
                getSoundTypeName(type);

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName),
                           Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem foundItem = null;

                if (playlist.isValidIndex(itemIndex)) {
                    foundItem = playlist.getItem(itemIndex);
                }

                if (foundItem != null) {
                    if (foundItem.type.isLiveStream()) {
                        final String typeName =
                            getSoundTypeName(type);

                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream, typeName),
                                       Toast.LENGTH_LONG).show();

                        return;
                    }

                    if (!isPhoneCapable() &&
                        type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio76611.this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG)
                            .show();

                        return;
                    }

                    Intent pickIntent = new Intent(this, SetRingtoneService.class);

                    pickIntent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_ITEM", foundItem);
                    pickIntent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    pickIntent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(pickIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Records the pending request, then checks the storage permission. Without it, either a
     * rationale dialog leads to the system prompt or the prompt is shown directly, with the sound
     * type as the request code, and onRequestPermissionsResult finishes the request. With it, the
     * type maps to a RingtoneManager type (1 ringtone, 2 notification, 3 alarm) and the pending
     * fields are cleared.
     */
    private void requestSetSound(final int type, final int index) {
        permissionRequestType = type;
        permissionRequestIndex = index;

        final int permission = ContextCompat.checkSelfPermission(
            Radio76611.this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                Radio76611.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(
                                        Radio76611.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestType);

                                    break;
                                }

                                case DialogInterface.BUTTON_NEGATIVE: {
                                    permissionRequestType = -1;
                                    permissionRequestIndex = -1;

                                    break;
                                }

                                default: {
                                    permissionRequestType = -1;
                                    permissionRequestIndex = -1;

                                    break;
                                }
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            permissionRequestType = -1;
                            permissionRequestIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(
                    Radio76611.this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        } else {
            switch (type) {
                case REQUEST_WRITE_EXTERNAL_STORAGE: {
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);

                    break;
                }
                
                case REQUEST_WRITE_NOTIFICATION: {
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    
                    break;
                }
                
                case REQUEST_WRITE_ALARM: {
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    
                    break;
                }

                default: {
                    break;
                }
            }

            permissionRequestType = -1;
            permissionRequestIndex = -1;
        }
    }

    /**
     * Returns true if the device has phone capabilities.
     */
    private boolean isPhoneCapable() {
        final TelephonyManager telephonyManager = (TelephonyManager)
            getSystemService(Context.TELEPHONY_SERVICE);

        // A missing telephony manager counts as phone capable; only PHONE_TYPE_NONE returns false.
        if (telephonyManager != null) {
            final int phoneType = telephonyManager.getPhoneType();

            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns true if this device can write settings.
     */
    private boolean canWriteSettings() {
        // Before Android 6.0 there is no runtime check for writing settings, so it counts as
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Asks for permission to modify settings.
     */
    private void requestWriteSettings(final int type, final int index) {
        // Stores the pending request and asks the user first; OK opens the system write-settings
        // screen for this app's package with REQUEST_WRITE_SETTINGS, whose result continues in
        // onActivityResult, while the negative button or cancelling drops the request.
        permissionRequestType = type;
        permissionRequestIndex = index;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            final Uri uri = Uri.parse("package:com.dorvavia.Disco.Radio");
                            intent.setData(uri);

                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);

                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE: {
                            permissionRequestType = -1;
                            permissionRequestIndex = -1;

                            break;
                        }
                        default: {
                            permissionRequestType = -1;
                            permissionRequestIndex = -1;

                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    permissionRequestType = -1;
                    permissionRequestIndex = -1;
                }
            });
    }

    /**
     * The request code is the pending sound type, so a grant continues with the stored track
     * index. A denial, or any other code passed to the base class, ends the request, since the
     * pending fields are cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE: {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case REQUEST_WRITE_NOTIFICATION: {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case REQUEST_WRITE_ALARM: {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        permissionRequestType = -1;
        permissionRequestIndex = -1;
    }

    /**
     * Pause is visible only while playing this playlist and play in every other case; playing=true
     * with another playlist in the service shows play.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean playingThisPlaylist = (playing && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Switches the time view between visible and invisible on each tick while paused; BlinkTimer
     * decides the tick rate and when it starts and stops.
     */
    private BlinkTimer blinkController =
        new BlinkTimer(new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        if (blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }

                        blinkVisible = !blinkVisible;
                    }
                }
            } );
                              
    /**
     * Visibility the next tick applies; flipped after each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Redraws the now-playing state only when the service is on this playlist. The title is
     * reloaded only if trackTitleView was cleared, and a position of -1 shows 0:00. While playing,
     * the progress runnable is removed and posted again 1000 ms later so only one copy is pending.
     */
    private void updateNowPlaying() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                final boolean streaming_LOCAL =
                    audioService.hasTrack();

                if (streaming_LOCAL) {
                    if (trackTitleView == null) {
                        final String previousTitle =
                            audioService.getNowPlayingText();
                    
                        setTrackTitle(previousTitle);
                    }
                    
                    final int seekPosition =
                        audioService.getCurrentPosition();
                    
                    final String currentTimeText;
                    
                    if (seekPosition != -1) {
                        currentTimeText = TimeFormatter.format(seekPosition);
                    } else {
                        currentTimeText = "0:00";
                    }
                    
                    setCurrentTimeText(currentTimeText);
                    
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.removeCallbacks(progressUpdater);
                            currentTimeView.postDelayed(progressUpdater, 1000L);
                        }
                    }
                } else {
                    setCurrentTimeText("0:00");
                }
                
                final boolean playing_LOCAL =
                    audioService.isPlaying();
                
                updatePlayPauseButtons(playing_LOCAL);
            }
        }       
    }

    /**
     * Refreshes seek bar and time once, then reschedules itself after 1000 ms while the service
     * keeps playing, posting through the seek bar when it was found and otherwise through the time
     * view; a position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        final int seekPosition =
                            audioService.getCurrentPosition();
                        
                        if (seekPosition != -1) {
                            seekBar.setProgress(seekPosition);
                            setCurrentTimeText(TimeFormatter.format(seekPosition));
                        } else {
                            seekBar.setProgress(seekPosition);
                            setCurrentTimeText("0:00");
                        }
                        
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    } else {
                        final int seekPosition =
                            audioService.getCurrentPosition();
                        
                        if (seekPosition != -1) {
                            setCurrentTimeText(TimeFormatter.format(seekPosition));
                        } else {
                            setCurrentTimeText("0:00");
                        }
                        
                        if (audioService.isPlaying()) {
                            currentTimeView.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };

    /**
     * Created as the activity is constructed on the main thread, so runnables posted to it run on
     * the main thread.
     */
    private final Handler handler =
        new Handler();

    /**
     * Play hands the local playlist to the service and plays its current index, or 0 without a
     * playlist. Previous and next go through the service while it plays this playlist; otherwise
     * they move the local selection and redraw the list. Shuffle toggles between SEQUENTIAL and
     * SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(final View clickedView) {
        if (clickedView != null) {
            final int viewId = clickedView.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    final String playAction;
                    
                    audioService.setPlaylist(playlist);
                    
                    audioService.playerType = 3;
                    
                    playAction = audioService.getPlayAction();
                    
                    final Intent intent = new Intent(playAction, null, this, audioService.getClass());
                    
                    int trackIndex = 0;
                
                    if (playlist != null) {
                        trackIndex =
                            playlist.getCurrentIndex();
                    }
                    
                    intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", trackIndex);
                    
                    intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
                    
                    startService(intent);
                    
                    final String eventName = getEventName();
                    final String contentName = getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    final String pauseAction =
                        audioService.getPauseAction();
                    
                    final Intent intent = new Intent(pauseAction, null, this, audioService.getClass());
                    
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    final String stopAction = audioService.getStopAction();
                    
                    final Intent intent = new Intent(stopAction, null, this, audioService.getClass());
                    
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    final String intentAction =
                        audioService.getPreviousAction();
                    
                    final Intent intent = new Intent(intentAction, null, this, audioService.getClass());
                    
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                    
                        final RecyclerView.Adapter recyclerView_LOCAL =
                            recyclerView.getAdapter();
                        
                        if (recyclerView_LOCAL != null) {
                            recyclerView_LOCAL.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    final String intentAction =
                        audioService.getNextAction();
                    
                    final Intent intent = new Intent(intentAction, null, this, audioService.getClass());
                    
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                    
                        final RecyclerView.Adapter recyclerView_LOCAL =
                            recyclerView.getAdapter();
                        
                        if (recyclerView_LOCAL != null) {
                            recyclerView_LOCAL.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleModeIfNoService(Playlist.ShuffleMode.SHUFFLE,
                                              getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleModeIfNoService(Playlist.ShuffleMode.SEQUENTIAL,
                                              getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode =
                    playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                
                switch (repeatMode) {
                    case OFF: {
                        setRepeatModeIfNoService(Playlist.RepeatMode.ONE_TRACK,
                                                 getString(R.string.repeating_current_song));
                        break;
                    }
                    
                    case ONE_TRACK: {
                        setRepeatModeIfNoService(Playlist.RepeatMode.ALL_TRACKS,
                                                 getString(R.string.repeating_all_songs));
                        break;
                    }
                    
                    case ALL_TRACKS: {
                        setRepeatModeIfNoService(Playlist.RepeatMode.OFF,
                                                 getString(R.string.repeat_is_off));
                        break;
                    }

                    default: {
                        break;
                    }
                }
            }
        }
    }
}
