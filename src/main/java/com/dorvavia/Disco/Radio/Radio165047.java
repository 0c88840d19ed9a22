/*
 * Shows a radio station's playlist in a RecyclerView with play, pause and stop controls, keeps it
 * in step with a bound AudioService and AudioCacheService, and offers per-track actions such as
 * track info, sharing and setting a ringtone, notification or alarm sound. onCreate either builds
 * the playlist straight from resource arrays or asks Radio165047_PlaylistManager to load or expand
 * it. The manager answers through local broadcasts that replace the playlist field and rebuild the
 * list. onStart binds both services and registers three local receivers, and onStop saves the
 * playlist, cancels the cache sync and undoes every binding and registration, so the two must stay
 * paired. The service's state and position broadcasts drive the title line, time text, seek bar
 * and play/pause buttons only while the service holds this activity's playlist, and track info and
 * permission requests run through managed dialogs and activity callbacks with the pending request
 * kept in fields between the steps.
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
 * The activity is its own click listener for the control buttons and the adapter's row-click and
 * row-context-menu listener, so onClick, onItemClick and onCreateItemContextMenu all receive
 * events from views created in onCreate and setupList. Most fields are filled lazily or by service
 * callbacks and may be null at any point between onCreate and the first connection, which is why
 * nearly every method checks them first.
 */
public class Radio165047 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    /**
     * The list of tracks; setupList gives it an AudioListAdapter, and CacheSyncTask, the receivers
     * and the prev/next buttons reach that adapter through it to call notifyDataSetChanged.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The last CacheSyncTask started by setupList or by the cache service connection; onStop
     * cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    private MenuItem refreshItem;
    /**
     * Set when updateRefreshMenu runs before the options menu exists, so onCreateOptionsMenu can
     * expand the refresh item once it is created; it survives recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * True only when the playlist comes from the playlist manager; when false, onCreateOptionsMenu
     * removes the refresh item and refreshItem stays null.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up; the dialog's OK and cancel handlers clear it, and
     * when it is true on recreation onCreate loads the playlist with a maximum age of 0 instead of
     * one day.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. It is replaced wholesale by the manager's loaded or expanded
     * playlist, and by the service's own instance when both describe the same playlist, so the
     * activity and the service then share one object.
     */
    private Playlist playlist;
    /**
     * Set only by playerConnection and cleared only in onDestroy, so it keeps its old value
     * between onStop and the next connection; every use checks it for null.
     */
    private AudioService audioService;
    private CacheSession cacheServiceBinder;
    /**
     * Looked up lazily by setTrackTitle; onStop and playTrack set it back to null, which is also
     * the signal refreshPlayerState uses to write the now-playing text again.
     */
    private TextView trackTitleView;
    /**
     * Found lazily by resetProgress and cleared in onStop; when it is null, position updates and
     * timeUpdater only change the time text.
     */
    private SeekBar seekBar;
    /**
     * Found lazily by setTimeText; the blink timer toggles its visibility and refreshPlayerState
     * posts timeUpdater ticks on it, so both only work once it has been looked up.
     */
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means no station chosen yet; onCreate replaces it with the default index, and share text
     * falls back to that station's name when nothing better is known.
     */
    int stationId = -1;
    /**
     * Pending ringtone request between asking for a permission and getting the answer; holds one
     * of the PERMISSION_REQUEST_EXTERNAL_STORAGE_* codes, with -1 meaning nothing pending. Every
     * path that ends the request, granted or not, sets it back to -1.
     */
    private int permissionRequestCode = -1;
    /**
     * Despite its name this holds the playlist index of the track for the pending request, set
     * together with permissionRequestCode and reset to -1 with it.
     */
    private int ringtoneType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so each new message replaces the text of the same toast
     * instead of creating another.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause and stop icons and colour for the title and time text;
     * applyColorTheme replaces it from the toolbar theme or the palette colour.
     */
    private int themeColor = 0xdfffffff;
    private int toolbarTextColor = 0xdfffffff;
    /**
     * serviceBound is set when playerConnection connects; serviceBinding is set as soon as
     * bindService is called, so onStart does not bind a second time while the first connection is
     * still pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the row context menu: each one decides whether its entry is added and
     * is checked again when the entry is chosen, while shareAsAction moves the share item onto the
     * action bar.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;

    private static boolean firstLaunch = true;
    /**
     * Set by cacheServiceConnection; while it is null, the context actions fall back to sending
     * intents to AudioCacheService and CacheSyncTask changes nothing.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * The visibility the next blink tick will apply to the time text.
     */
    private boolean blinkVisible = false;

    /**
     * Timer for blinking time display on play/pause.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies blinkVisible and then flips it, so the time text alternates
            // between visible and invisible while paused; stopBlinking makes it visible again.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** Handler for posting tasks to the UI thread from threads without access to UI thread. */
    @SuppressWarnings("FieldCanBeLocal")
    private final Handler mainHandler = new Handler();

    /** Rotation as of last time we checked the display. */
    private int displayRotation = -1;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A color of -1 means no swatch was found, so the controls panel keeps its background and
        // only the text colour is applied.
        if (color != -1) {
            // Set the color of the background for the panel
            toolbarColor = color;
            LinearLayout controlsLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        // applyColorTheme treats -1 as a request to derive the colour from the toolbar theme, so a
        // missing text colour falls back to the theme rather than being used as a colour.
        applyColorTheme(textColor);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With shareAsAction the share item is forced onto the action bar with its own icon;
        // otherwise it is removed from the menu altogether, not just moved to the overflow.
        if (shareAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept so updateRefreshMenu and hideRefreshMenu can expand and collapse its
        // action view later; if a refresh was started before the menu existed, the flag set then
        // is honoured here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshMenu();
            }
        } else {
            // Clearing refreshItem makes updateRefreshMenu fall back to only setting
            // startProgressWhenReady.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio165047_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Wires the controls, restores the state written by onSaveInstanceState, then chooses between
     * three playlist paths: load a saved expandable playlist, build a fixed one from resources
     * right away, or wait for a manager operation already in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        int actionBarTitleId = R.string.Radio165047_activity_title;
        setToolbarTitle(actionBarTitleId);
        // Inflate the playback controls into the stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub; with NO_ID as inflated id the inflated
        // root keeps the id from its own layout instead of taking one from the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Set up the play/pause buttons
        if (playButton == null) {
            // The null checks let the same lazy lookup be repeated later by updatePlayPauseButtons
            // without finding the views twice.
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
        // setupList reads this field, so it has to be assigned before any playlist path below
        // calls setupList.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        // True when a track info dialog was showing or a metadata fetch was still pending when the
        // old instance was saved; a restored pendingTrack alone is enough to make it true.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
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
            // Restoring the status text puts the last title back into the title line before any
            // service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // The auto-play index is taken only on a fresh start, so a recreated activity does not
        // start the track a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        /*
        Resume existing playlist or create a new one.
         */
        if (!Radio165047_PlaylistManager.isLoadingOrExpanding(this)) {
            // For an expandable playlist the saved JSON is loaded with a maximum age of 24 * 60 *
            // 60 * 1000 = 86,400,000 ms, one day, unless a track info dialog is involved, in which
            // case 0 is passed; the list is filled later by the PLAYLIST_LOADED broadcast.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio165047_track_types, R.array.Radio165047_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 24 * 60 * 60 * 1000L : 0L);
            } else {
                // A fixed playlist is built synchronously from the four resource arrays, with the
                // activity's class name as its id, so the list can be shown at once without
                // waiting for a broadcast.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio165047/radio_playlist_404187_432666_165047";
                Playlist.PlaylistExpander filledBuilder = builder.fromResources(this,
                        R.array.Radio165047_track_files,
                        R.array.Radio165047_track_titles,
                        R.array.Radio165047_track_descriptions,
                        R.array.Radio165047_track_types);
                filledBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                filledBuilder.shuffleMode = getShuffleMode();
                filledBuilder.repeatMode = Playlist.RepeatMode.OFF;
                filledBuilder.id = getClass().getName();
                playlist = filledBuilder.build();
                setupList();
            }
        } else {
            // expanding or loading the playlist now; wait for a broadcast event indicating it's ready
            if (savedInstanceState == null) {
                // make sure the refresh action is available
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio165047_track_types, R.array.Radio165047_track_files);
                // Only on a fresh start is the refresh flag derived again; on recreation the
                // restored value is kept.
                needRefreshAction = playlistExpandable;
            }
            // While the manager is still expanding, the refresh action shows progress, or
            // remembers to do so once the menu exists.
            if (Radio165047_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current display rotation
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyColorTheme for the theme's text colour until onToolbarSwatchReady supplies
        // a palette colour.
        applyColorTheme(-1);
    }

    /**
     * Reloads the content ad into the same layout whenever the base class reports a delayed ad
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys written here are the ones onCreate reads back, so a key renamed in one place
        // must be renamed in the other.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is taken from the dialog's scroll view only while it is showing;
        // otherwise the stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The flag is raised when the instance is retained across a configuration change and lowered
     * again in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart binds the player and cache services and registers the three receivers, each
        // guarded so a second onStart without onStop adds nothing; onStop releases all of them.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            // Bind the interface
            serviceBinding = true;
            Intent serviceIntent =
                    new Intent("com.dorvavia.Disco.Radio.audio.action.START", null, this, AudioService.class);
            // The same player type value 3 is written into audioService.playerType wherever this
            // class hands its playlist to the service.
            serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache connection starts a CacheSyncTask when it connects, so cache states are
        // reconciled on every start.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are created only when the field is null, and onStop sets the fields back to
        // null, so each start registers exactly one instance of each.
        if (audioReceiver == null) {
            IntentFilter audioFilter =
                    new IntentFilter("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.dorvavia.Disco.Radio.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver,
                        audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                    new IntentFilter("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver,
                        ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.dorvavia.Disco.Radio.Radio165047.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dorvavia.Disco.Radio.Radio165047.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dorvavia.Disco.Radio.Radio165047.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dorvavia.Disco.Radio.Radio165047.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dorvavia.Disco.Radio.Radio165047.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver,
                        playlistFilter);
            }
        }
        // Uses an audioService reference kept from an earlier connection, if any, so the controls
        // show the current state before the new connection completes.
        refreshPlayerState();
    }

    /**
     * Builds the share text for one track. Present fields go in parentheses after the title in the
     * order album, artist, year, separated by commas: title "Song", artist "Band", year "1999" and
     * no album give "Song (Band, 1999)". A shareable URI is appended after a space, an item
     * without a title uses its URI alone, and the detail is then formatted into the listening_to
     * string, with an empty detail when the item is null or has neither title nor URI.
     */
    private String describeTrack(AudioItem currentItem) {
        String detailText = "";
        if (currentItem != null && currentItem.title != null && currentItem.title.length() > 0) {
            // add additional information to the summary
            String album = currentItem.album;
            String artist = currentItem.artist;
            String year = currentItem.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasAlbum || hasArtist || hasYear) {
                detailText = currentItem.title + " (";
                if (hasAlbum) {
                    detailText += album;
                    if (hasArtist) {
                        detailText += ", " + artist;
                    }
                    if (hasYear) {
                        detailText += ", " + year;
                    }
                } else if (hasArtist) {
                    detailText += artist;
                    if (hasYear) {
                        detailText += ", " + year;
                    }
                } else if (hasYear) {
                    detailText += year;
                }
                detailText += ")";
            } else {
                detailText = currentItem.title;
            }

            // append the item's URL when it can be shared
            if (currentItem.hasShareableUri()) {
                if (detailText.length() > 0) {
                    detailText += " ";
                }
                detailText += currentItem.uri;
            }
        } else if (currentItem != null && currentItem.uri != null &&
                currentItem.uri.length() > 0) {
            detailText = currentItem.uri;
        }
        String title = getString(R.string.listening_to, detailText);
        return title;
    }

    /**
     * Starts a ringtone, notification or alarm request for one track. The request code and track
     * index are stored first because the answer may come later through onRequestPermissionsResult;
     * with the storage permission already granted the sound is set at once and the pending request
     * cleared.
     */
    private void setRingtoneWithPermission(int dialogType, int trackIndex) {
        permissionRequestCode = dialogType;
        this.ringtoneType = trackIndex;
        // Without the permission, a rationale dialog is shown first when the system asks for one,
        // and its positive button repeats the request with the stored code; otherwise the request
        // goes out directly.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation; the permission is requested again if the user agrees.
                Radio165047.this.showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Negative, cancel and any other button clear the pending request,
                                // so a later onActivityResult does not retry it.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio165047.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        ringtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                ringtoneType = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        dialogType);
                // wait for callback.
            }
        } else {
            // Each request code maps to one RingtoneManager type; an unknown code sets nothing but
            // still clears the pending request.
            switch (dialogType) {
                case PERMISSION_REQUEST_EXTERNAL_STORAGE_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_EXTERNAL_STORAGE_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_EXTERNAL_STORAGE_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            this.ringtoneType = -1;
        }
    }

    /**
     * Runs on a background thread and reconciles the AudioCacheService entry of every playlist
     * item with the files on disk and with the player's state, reading the activity's fields
     * directly. It returns whether anything changed, and onPostExecute then refreshes the list on
     * the UI thread. onStop cancels it, and the loops check isCancelled so cancellation ends them
     * between items.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio165047 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The playlist and service references are read once, so the whole pass works on the
            // same objects even if the activity replaces its fields meanwhile.
            Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Queued downloads are only started when NetworkState allows downloading at this
                // moment.
                boolean canDownload = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    // is the player using this playlist?
                    boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // When the player uses another playlist, the comparison item is
                    // AudioItem.empty() and samePlaylist is false, so no item of this playlist
                    // gets a playing, streaming or paused status from the service in this pass.
                    AudioItem currentItem =
                            samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = currentPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean sameItem = item.isSameAs(currentItem);
                            // Rules for an entry that has a downloaded flag: the flag stays only
                            // while the file exists. An entry marked DOWNLOADED without the flag
                            // gets the flag if the file is there, and is otherwise reset to NONE.
                            if (activity.audioCacheService.contains(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.cached) {
                                    if (!activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // start queued downloads, or stop items no longer being played
                                CacheItem.CacheState itemStatus = cacheItem.state;
                                // A QUEUED entry is handed to the download queue only for
                                // downloadable items that are not live streams; other queued
                                // entries stay queued.
                                if (canDownload && itemStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((itemStatus == CacheItem.CacheState.PLAYING ||
                                        itemStatus == CacheItem.CacheState.STREAMING) && (!samePlaylist || !sameItem)) {
                                    // An entry still marked PLAYING or STREAMING that is not the
                                    // service's current item, for example the previous track after
                                    // a skip, is set to STOPPED.
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the service even when the cache did not contain its key; a stopped
                            // player leaves the status unchanged.
                            if (samePlaylist && sameItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // without the audio service only the cached files are checked
                    int size = currentPlaylist.size();
                    // Without a bound audio service only the downloaded-file rules are applied;
                    // playing states are left as they are.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (!activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (currentPlaylist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean) obj;
            // The adapter is refreshed only when something changed and the task was not cancelled,
            // and only if the list view still exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Contents of the track info dialog. They are filled by showTrackInfo or the
     * TrackInfoCallback, read by onPrepareDialog and saved across recreation, so the dialog can be
     * rebuilt without fetching the metadata again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * The item whose information is being fetched; context action 6 sets it before showing the
     * progress dialog, and onPrepareDialog uses it to choose the fetch task.
     */
    AudioItem pendingTrack;
    /**
     * The running fetch task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * URL of the last live stream whose statistics page failed; isNewTrackInfo compares against it
     * so that URL is not fetched again. Being volatile, a write from any thread is seen by later
     * reads on the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Result handler for live stream statistics. The pending fields are cleared at once, and the
     * dialog work is posted to mainHandler, which was created with the activity and so runs on the
     * UI thread whatever thread delivers the result.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingTrack = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_AUDIO_INFO);
                    String shoutcast = "";
                    // Statistics are used only for a non-null result other than the shared
                    // StreamInfo.empty() instance; for an item titled "Station" and song "Hit",
                    // the title becomes "Station", two line separators, then "Hit".
                    if (info != null && info != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The statistics block is five lines: online or offline, current and
                        // unique listeners, peak, maximum and bitrate, each formatted from a
                        // string resource and joined with line separators, the last without one.
                        String template =
                                getString(info.status != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline);
                        String status = template + newline;
                        template = getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        status += template + newline;
                        template = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        status += template + newline;
                        template = getString(R.string.metadata_max_listeners, info.maxListeners);
                        status += template + newline;
                        template = getString(R.string.metadata_bitrate, info.bitrate);
                        status += template;
                        shoutcast = status;
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Artist, album and year are cleared because a stream result carries none of
                    // them, so onPrepareDialog hides those sections.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_AUDIO_TRACK_INFO);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(Radio165047.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Shows one of play or pause. The pause button appears only when the caller reports playing
     * and the service holds this activity's playlist, so another playlist playing still shows play
     * here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the full
     * path comes from the cache service.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * False for a null URL and for the URL stored in lastBadHtml, so a stream that failed once is
     * not queried again: once a failure has stored a URL there, asking for that same URL yields
     * false and the dialog shows without statistics.
     */
    private boolean isNewTrackInfo(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Managed dialogs are created once per id and reused; onPrepareDialog fills them each time
     * they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_AUDIO_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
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
                        });
                dialog = builder.create();
                break;
            }
            case DIALOG_GET_AUDIO_INFO: {
                ProgressDialog progressDialog;
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and forgets the pending
                // item, so no info dialog follows.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GET_AUDIO_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the info dialog, each of the artist, album, year, statistics and description sections
     * has a heading, a divider and a text view, and all three are shown only when the text is
     * non-empty and set to GONE otherwise. For the progress dialog, the metadata fetch is started
     * here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_AUDIO_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    // An empty or null title is replaced with the no-title string so the first
                    // line is never blank.
                    TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    view = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    view = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    view = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the saved scroll position is applied after the scroll
                                // view has laid out the new description text.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // The fetch is chosen by item kind: live streams query stream statistics, assets are
            // read through an asset file descriptor, and everything else goes to FileInfoTask with
            // its URI.
            case DIALOG_GET_AUDIO_INFO:
                if (pendingTrack != null) {
                    final AudioItem item = pendingTrack;
                    // A stream whose URL already failed skips the network request and shows the
                    // dialog without statistics.
                    if (item.type.isLiveStream()) {
                        if (isNewTrackInfo(item.uri)) {
                            pendingTrack = item;
                            StreamInfoTask.ResultListener processor = new StreamInfoTask.ResultListener() {
                                @Override
                                public void onResult(StreamInfo info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String url, int errorCode) {
                                    // Codes -3 and -1 keep the URL in lastBadHtml; other codes
                                    // are ignored.
                                    if (errorCode == StreamInfoTask.ERROR_NO_SERVER || errorCode == StreamInfoTask.ERROR_NOT_STATS_PAGE) {
                                        lastBadHtml = url;
                                    }
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(processor);
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                        // Returning here keeps live streams out of the asset and file branches
                        // below.
                        return;
                    }
                    pendingTrack = item;
                    TrackInfoCallback processor = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            // From here on the fetch counts as finished, so the progress dialog's
                            // cancel handler finds no pendingTask to cancel.
                            pendingTask = null;
                            pendingTrack = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GET_AUDIO_INFO);
                                        // The title and description come from the item. Tags
                                        // that could not be read (null) leave artist, album and
                                        // year empty.
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = info != null ? info.artist : "";
                                        trackInfoAlbum = info != null ? info.album : "";
                                        trackInfoYear = info != null ? info.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_AUDIO_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Asset paths are joined with the playlist folder: folder "music" and url
                    // "a.mp3" give "music/a.mp3". An empty or null folder, or no playlist yet, uses
                    // the url alone.
                    if (item.isAsset()) {
                        MetadataLoader assetTask = new MetadataLoader(processor);
                        pendingTask = assetTask;
                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            // openFd opens the asset at the combined path and throws IOException
                            // when it cannot be opened, for example when it is missing.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GET_AUDIO_INFO);
                                    }
                                });
                            }
                        }
                        return;
                    }
                    FileInfoTask fileTask = new FileInfoTask(processor);
                    pendingTask = fileTask;
                    fileTask.execute(new String[]{item.uri});
                } else {
                    // With no pending item, for example after a cancel followed by recreation, the
                    // progress dialog being prepared is removed again.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GET_AUDIO_INFO);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Asks the user to allow changing system settings before a sound can be set. The positive
     * button opens the system write-settings screen for this app, and onActivityResult picks up
     * the stored request when that screen returns with REQUEST_CODE_WRITE_SETTINGS.
     */
    private void requestWriteSettings(int dialogType, int trackIndex) {
        permissionRequestCode = dialogType;
        this.ringtoneType = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dorvavia.Disco.Radio"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                ringtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        ringtoneType = -1;
                    }
                });
    }

    /** Hands the given playlist to the audio service, keeping the service's current track selected. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a bound service or with a null playlist nothing happens; a service that has no
        // playlist yet simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // Both callers assign the new playlist to the playlist field first, so this
                // compares the service's playlist with the new one; when they are equal the index
                // is not looked up again.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service holding a different playlist is left alone; only a newer version
                    // of the same playlist replaces it.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when it still points at the service's current
                    // item; otherwise the current item is found in the new playlist by item and
                    // then by URI. If the playing track moved from index 4 to 2, indexOf returns
                    // 2; -1 or an invalid index leaves the new playlist's own current index.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state so the list shows the same
                // state after the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null and empty messages are ignored.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void applyColorTheme(int color) {
        // -1 means derive the colour from the toolbar theme's text colour; if the theme attribute
        // cannot be resolved, the previous themeColor stays in use.
        if (color == -1) {
            int themeId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                themeColor = color;
            }
        } else {
            // use the color from the palette module
            themeColor = color;
        }
        // toolbarTextColor starts from themeColor and is replaced by the theme's accent colour
        // when the theme resolves.
        toolbarTextColor = themeColor;
        int themeId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), themeColor);
        }
        // The views are looked up again each time, so the colours apply even before the button and
        // text fields are filled.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(themeColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(themeColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play hands the activity's playlist to the service and asks it to play the playlist's
        // current index, or 0 when there is no playlist; without a bound service the click does
        // nothing.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent i = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                i.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                i.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
                startService(i);

                // reset analytics tracking since a new page will soon be viewed
                eventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.prev) {
            // When the service holds this playlist, previous and next go to the service; otherwise
            // only the playlist's current index moves and the list is redrawn, with no playback
            // started.
            if (isPlayingThisPlaylist()) {
                Intent i = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(i);
            } else {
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
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent i = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(i);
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
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, and the new mode is persisted and
            // shown as a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                // user wants to shuffle the list
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                // user wants to stop shuffling the list
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the
            // cycle starts from OFF.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    // user wants to start repeating current song
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    // user wants to start repeating all songs
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    // user wants to stop repeating
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items marked not handled are passed on to the base class, and the method returns false
        // only when the base class does not handle them either.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                // The shuffle items set the mode here and are still passed to the base class.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Repeat items are applied only when a playlist exists; otherwise they go to the base
            // class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(i);
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so setupList can return to it when
                // the new playlist arrives.
                savePosition();
                expandPlaylist();

                // reset analytics tracking since a new page will soon be viewed
                eventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String trackInfo = "";
                // Share text prefers the service's now-playing text plus a shareable URI, then a
                // description of the playlist's current track, and finally the station name.
                if (audioService != null &&
                        audioService.hasTrack()) {
                    String playerTitle = audioService.getNowPlayingText();
                    if (playerTitle != null && playerTitle.length() > 0 &&
                            !playerTitle.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, playerTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (trackInfo.length() > 0) {
                            trackInfo += " ";
                        }
                        trackInfo += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackInfo = describeTrack(playlist.getCurrentItem());
                }
                // With no text from either source, the station name is formatted into the
                // listening_to string.
                if (trackInfo.length() == 0) {
                    trackInfo =
                            getString(R.string.listening_to,
                                    StationNames.getName(this, stationId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(shareIntent);
                break;
            default:
                handled = false;
                break;
        }
        if (!handled && !super.onOptionsItemSelected(item)) {
            return false;
        }
        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on every stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Radio165047_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The cache task is cancelled before the cache service is unbound, since it calls that
        // service for every item.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // The releases mirror onStart; each flag and field is cleared so the next onStart binds
        // and registers again.
        if (serviceBound) {
            // Unbind from the service
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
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
        // The blink and timeUpdater stop with the screen; playerConnection starts them again on
        // the next start.
        stopBlinking();
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(timeUpdater);
        }
        // Clearing the cached views makes the next lookups find them afresh, and a cleared
        // trackTitleView lets refreshPlayerState write the title again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshMenu();
    }

    @Override
    protected void onDestroy() {
        // A still-running metadata fetch is cancelled so its task stops along with the activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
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
        // The list position, playback state and current track are written on each pause.
        savePosition();
        retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to a stopped activity, an expandable playlist is brought up to date from the
        // manager's last status: an expanded playlist is expanded again, and a saved one is loaded
        // with the one-day maximum age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio165047_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code is the stored dialog type and the track index comes from ringtoneType;
        // an empty result array means the request was cancelled and sets nothing. The pending
        // request is cleared in all cases.
        switch (requestCode) {
            case PERMISSION_REQUEST_EXTERNAL_STORAGE_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_EXTERNAL_STORAGE_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_EXTERNAL_STORAGE_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        ringtoneType = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if the permission is now granted and a request is
        // still pending, the storage permission step runs with the stored values; otherwise the
        // request is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && ringtoneType != -1) {
                    setRingtoneWithPermission(permissionRequestCode, ringtoneType);
                }
            } else {
                permissionRequestCode = -1;
                ringtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Updates the controls from the audio service's local broadcasts. Every broadcast is ignored
     * unless audioService is set and holds this activity's playlist, so broadcasts about another
     * playlist never touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.STATE");
                intent.getIntExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold an AudioService.PlaybackState name; valueOf throws on null or
                // unknown text.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new track's title with pause visible and resets the seek
                    // bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets the progress and clears the title unless it already shows the
                    // no-track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing re-reads the position and restarts the one-second timeUpdater
                    // through refreshPlayerState.
                    case Playing:
                        refreshPlayerState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts the blinking time display.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so row states follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar and time text both take the reported position; with no seek bar
                // only the text changes.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra(
                            "com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String playerText = intent.getStringExtra(
                        "com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT");
                // An empty text is shown as the no-track string; a text arriving while stopped is
                // blanked when the title already shows something other than no-track.
                if (playerText != null && playerText.length() != 0) {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        playerText = "";
                    }
                } else {
                    playerText = getString(R.string.no_track);
                }
                setTrackTitle(playerText);
            } else if (!"com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dorvavia.Disco.Radio.broadcast.ERROR".equals(action)) {
                // An error message replaces the title line; a broadcast without a message leaves
                // it as it was.
                String error = intent.getStringExtra(
                        "com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager broadcastManager;
    private boolean retainingConfig;

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dorvavia.Disco.Radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playlist manager's results and swaps the new playlist into the activity, the
     * service and the list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorvavia.Disco.Radio.Radio165047.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should take the new playlist is decided before the field
                // changes, because it compares against the old playlist; a service with no
                // playlist counts as a match.
                boolean isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // A reloaded playlist keeps the repeat mode of the playlist it replaces (off when
                // there is none) and takes its shuffle mode from getShuffleMode.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio165047_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced first, then the list rebuilt, then the loaded playlist
                    // saved and the controls refreshed from the service.
                    syncServicePlaylist(playlist);
                    setupList();
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlayerState();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.dorvavia.Disco.Radio.Radio165047.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist was loaded, the playlist is expanded from the resource
                // arrays instead.
                expandPlaylist();
            } else if ("com.dorvavia.Disco.Radio.Radio165047.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The expanded playlist is applied like a loaded one but not saved here, since
                // expandPlaylist already asks the manager to save after expanding; the refresh
                // progress is then hidden.
                boolean isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio165047_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupList();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshMenu();
            } else if (!"com.dorvavia.Disco.Radio.Radio165047.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dorvavia.Disco.Radio.Radio165047.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes the screen, by hiding the refresh progress; save
                // and load errors are ignored.
                String state = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS");
                if (state != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(state);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The current title-line text, written by setTrackTitle and saved across recreation.
     */
    private String statusText;
    /**
     * Background colour from the toolbar palette, applied to the controls panel in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Whether the playlist comes from the playlist manager; restored on recreation and used by
     * onStop and onRestart to decide on saving and reloading.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback of track 0 once a playlist and service are both present; setupList and
     * playerConnection clear it after acting on it.
     */
    private boolean autoPlayPending;

    /**
     * Ids for the managed dialogs handled in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_AUDIO_TRACK_INFO = 2;
    private static final int DIALOG_GET_AUDIO_INFO = 3;

    /**
     * These request codes double as the ringtone kind of a request and are mapped to
     * RingtoneManager types in setRingtoneWithPermission and onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; whichever of
     * setupList or playerConnection first has both playlist and service plays it and resets it.
     */
    private int autoPlayTrack = -1;

    /**
     * Asks the playlist manager service to load the saved JSON file, passing maxAgeMillis as the
     * maximum age; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio165047.PlaylistManager.action.LOAD", null, this,
                Radio165047_PlaylistManager.class);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME",
                "Radio165047_playlist.json");
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * The mode is set on both playlist objects, which may be the same instance, and persisted
     * under PLAYLIST_MODE so getShuffleMode returns it for every later playlist; commit writes
     * synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through setRepeatMode and the activity's playlist directly; the
     * mode is also persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets a track as ringtone, notification or alarm sound through SetRingtoneService. It
     * refuses, with a toast naming the sound type, when external storage is not mounted, the track
     * is a live stream, or a ringtone is asked for on a device without voice telephony; an invalid
     * index or missing playlist gives an error toast instead.
     */
    private void setRingtone(int trackIndex, int type) {
        String mounted = Environment.MEDIA_MOUNTED;
        String state = Environment.getExternalStorageState();
        if (!mounted.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!hasVoiceTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    // The service receives the item, the playlist's folder for asset paths and the
                    // RingtoneManager type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String position) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(position);
        }
    }

    /**
     * Plays a row: the playlist's current index is moved first, the service gets the playlist and
     * a play request for that index, and auto-play on load is switched off. A row whose adapter
     * item is null, or a missing service, plays nothing, though the index has already moved.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlayOnLoad(false);
            Intent i = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            i.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", position);
            startService(i);
            // A null title view makes the next refreshPlayerState write the new track's title.
            trackTitleView = null;
            // If the service is not bound yet, it is bound with the play intent and
            // playerConnection refreshes the controls on connection; otherwise they are refreshed
            // now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerState();
            }
        }
    }

    private void setTrackTitle(String title) {
        // The text is kept even when the view is not found, so it can be saved and restored.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Only the three RingtoneManager types used by the context actions are accepted; any other
     * value throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Yields "radio_event".
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a fresh expansion from the resource arrays. An empty playlist with the same name, id
     * and modes as the fixed one is published to the manager first, then the EXPAND request
     * carries the array ids and file name and asks for a save afterwards; the result comes back as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio165047.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio165047_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio165047/radio_playlist_404187_432666_165047";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio165047_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio165047_track_files);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio165047_track_titles);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio165047_track_descriptions);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio165047_track_types);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME",
                "Radio165047_playlist.json");
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the refresh progress, or remembers it if the menu does not exist yet.
        updateRefreshMenu();
    }

    /**
     * Fills the list with the current playlist, restores the scroll position saved by
     * savePosition, starts a cache sync when the cache service is bound and handles pending
     * auto-play. It may run many times and creates the adapter only the first time.
     */
    private void setupList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio165047));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The saved first visible row, 0 when nothing was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (audioCacheService != null) {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio165047.this;
            cacheTask.execute();
        }
        if (playlist != null && audioService != null) {
            // A requested track plays only when the player is stopped, or paused on another
            // playlist, so current playback of this playlist is not interrupted; the request is
            // consumed either way. With autoPlayTrack 3 and the player paused on this playlist,
            // nothing plays and the index resets to -1.
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending auto-play nothing more happens, and autoPlayPending stays as
                // it is.
                if (!autoPlayPending) {
                    return;
                }
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preference file for shuffle and repeat modes, separate from the activity's own
     * preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dorvavia.Disco.Radio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A saved PLAYLIST_MODE wins; without one the activity's playlist, then the service, supply
     * the mode, and SEQUENTIAL is used when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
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

    private void savePosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible or
            // the list is empty, which is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The playlist's playback state and current index are saved alongside the
                        // scroll position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The time text is forced visible so a stop during a blink does not leave it hidden; nothing
     * happens before the view has been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Resets the seek bar and time text to zero, finding the seek bar first if needed.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private boolean canWriteSettings() {
        // The write-settings permission is only checked at run time from API 23 (M) on; older
        // versions report it as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasVoiceTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device with no telephony manager is treated as able to take a ringtone; only
        // PHONE_TYPE_NONE counts as no voice telephony.
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets
     * startProgressWhenReady so onCreateOptionsMenu does it later.
     */
    private void updateRefreshMenu() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action view and drops any pending request to expand it.
     */
    private void hideRefreshMenu() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the controls in line with the service, but only when it is set and holds this
     * playlist.
     */
    private void refreshPlayerState() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is only written when the title view has been reset, so a title set by
                // a broadcast is not overwritten on every refresh.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                // A position of -1 from the service is shown as 0:00.
                String positionText =
                        position != -1 ? TimeFormatter.format(position) : "0:00";
                setTimeText(positionText);
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // While playing, the time display is refreshed every 1000 ms by timeUpdater. A
                    // pending tick is dropped first, so only one runs.
                    timeCurrentView.removeCallbacks(timeUpdater);
                    timeCurrentView.postDelayed(timeUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Asks the playlist manager to save the activity's playlist to the JSON file; the playlist is
     * handed over through the manager's static setter before the service is started so the save
     * finds it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio165047.PlaylistManager.action.SAVE", null, this,
                Radio165047_PlaylistManager.class);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME",
                "Radio165047_playlist.json");
        Radio165047_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /*
    Track the progress for the current file playing
    */
    private Runnable timeUpdater = new Runnable() {
        @Override
        public final void run() {
            // Updates the time once per run and reposts itself every 1000 ms while the service is
            // playing; once playback stops or the service is gone, the chain ends until
            // refreshPlayerState starts it again. With a seek bar the next tick is posted on the
            // seek bar, otherwise on the time view.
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
                        seekBar.postDelayed(timeUpdater, 1000L);
                    }
                    return;
                }
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(timeUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Class for interaction with the main interface of the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes from the binder's serviceRef; refreshPlayerState and the paused
            // check then restore the title, time, buttons and blinking for a track already in
            // progress.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlayerState();
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist playerPlaylist = audioService.getPlaylist();
                // A service without tracks receives this playlist; a service already holding the
                // same playlist supplies its own instance, which replaces the activity's playlist
                // and the adapter's, so both work on the same object. A different playlist in the
                // service is left untouched.
                if (playerPlaylist == null || playerPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlayOnLoad(false);
                } else if (playlist.isSamePlaylist(playerPlaylist)) {
                    playlist = playerPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlayOnLoad(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playerPlaylist);
                    }
                }
                // A requested track from the launching intent takes priority over the general
                // auto-play request, and both are consumed here.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Class for interaction with the main interface of the audio cache service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // After connecting, the cache service is given its cache files and a CacheSyncTask is
            // started at once to reconcile the list with it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.prefetch("Radio165047_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio165047.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheServiceBinder = null;
        }
    };

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        // reset analytics tracking since a new page will soon be viewed
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position and its group id the action, matching the cases of
     * onContextItemSelected: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound and 4
     * share. The ringtone entry also needs voice telephony, and nothing is added for an invalid
     * position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem contextItem = playlist.getItem(position);
            if (contextItem != null) {
                menu.setHeaderTitle(contextItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasVoiceTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row position travels as the menu item id, and -1 is left to the base class.
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem itemSelected;
        switch (item.getGroupId()) {
            // Ringtone, notification and alarm share one path: the write-settings permission is
            // asked for first if missing, and the storage permission step follows from
            // onActivityResult.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_EXTERNAL_STORAGE_RINGTONE, position);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_EXTERNAL_STORAGE_RINGTONE, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_EXTERNAL_STORAGE_NOTIFICATION, position);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_EXTERNAL_STORAGE_NOTIFICATION, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_EXTERNAL_STORAGE_ALARM, position);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_EXTERNAL_STORAGE_ALARM, position);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    // Share text comes from describeTrack, with the station name as fallback; a
                    // missing item or playlist gives an error toast instead of a share.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        itemSelected = playlist.getItem(position);
                        if (itemSelected != null) {
                            String title = describeTrack(itemSelected);
                            if (title.length() == 0) {
                                title =
                                        getString(R.string.listening_to,
                                                StationNames.getName(this, stationId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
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
            case 6:
                // show the track info dialog, which loads the track's metadata
                if (playlist != null) {
                    itemSelected = playlist.getItem(position);
                    if (itemSelected != null) {
                        itemSelected.type.isLiveStream();
                        // Setting pendingTrack before showing the progress dialog is what makes
                        // onPrepareDialog start the fetch for this item.
                        pendingTrack = itemSelected;
                        showDialog(DIALOG_GET_AUDIO_INFO);
                    }
                }
                break;
            // Downloads the track and plays it afterwards: the cache service is given a
            // PendingIntent that starts AudioService with this track, the playlist id, the
            // manager's action prefix, the title and a PendingIntent for the manager's load
            // request. Each PendingIntent uses a new IdGenerator request code so they do not
            // replace each other.
            case 11:
                if (playlist != null) {
                    itemSelected = playlist.getItem(position);
                    if (itemSelected != null && itemSelected.isDownloadable() && !itemSelected.type.isLiveStream()) {
                        int playRequestCode = IdGenerator.next();
                        Playlist waitingPlaylist = playlist;
                        String title = itemSelected.title;
                        Intent playIntent = new Intent(
                                "com.dorvavia.Disco.Radio.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
                        if (waitingPlaylist != null) {
                            playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_ID",
                                    waitingPlaylist.id);
                        }
                        playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio165047_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio165047_PlaylistManager.createLoadIntent(
                                this, "Radio165047_playlist.json");
                        playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent =
                                PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // Without a bound cache service the download is sent as a DOWNLOAD
                            // intent with auto-play on and the play PendingIntent attached.
                            if (audioCacheService != null) {
                                audioCacheService.download(itemSelected.uri,
                                        false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", itemSelected.uri);
                                cacheIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            // reset analytics tracking since a new page will soon be viewed
                            eventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    itemSelected = playlist.getItem(position);
                    if (itemSelected != null && itemSelected.isDownloadable() && !itemSelected.type.isLiveStream()) {
                        // Queues the download without playing it; without a bound cache service,
                        // the DOWNLOAD intent carries auto-play off.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(itemSelected.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", itemSelected.uri);
                            cacheIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; otherwise nothing happens.
                if (playlist != null && audioCacheService != null) {
                    itemSelected = playlist.getItem(position);
                    if (itemSelected != null) {
                        audioCacheService.cancelDownload(itemSelected.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);

                // reset analytics tracking since a new page will soon be viewed
                eventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop only act when the row is the current track of the playlist the
                // service holds.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    // current playlist is being played - send pause request
                    audioService.playerType = 3;
                    audioService.setAutoPlayOnLoad(false);
                    Intent i = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    // current playlist is being played - send stop request
                    audioService.playerType = 3;
                    audioService.setAutoPlayOnLoad(false);
                    Intent i = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean refreshAdapter = false;
                    // For the track that is current in the service's playlist, the service replays
                    // and the stored progress goes to 0; for another track only the stored
                    // progress is reset, and only with a bound cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        // the track is being played - stop it before resetting its cache entry
                        audioService.playerType = 3;
                        audioService.setAutoPlayOnLoad(false);
                        audioService.replay();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        refreshAdapter = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        refreshAdapter = true;
                    }
                    if (refreshAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    itemSelected = playlist.getItem(position);
                    if (itemSelected != null) {
                        // Removes the track's cached copy, through the bound service or a DELETE
                        // intent when not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(itemSelected.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", itemSelected.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Any group handled here returns true even when its guard let nothing happen.
        return true;
    }
}
