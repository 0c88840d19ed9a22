/*
 * Shows one radio playlist with play, pause and stop controls, a track list and per-track context
 * menus, and drives playback through a bound AudioService. The playlist is either built at once
 * from resource arrays or, when those arrays need expanding, loaded, expanded and saved by
 * Radio85889_PlaylistManager, which hands results back through the static last-playlist slot plus
 * a local broadcast. onStart binds the playback and cache services and registers the three
 * receivers, and onStop undoes each of these steps. The activity's playlist and the service's
 * playlist are reconciled whenever either side changes. CacheSync reconciles cache entries with
 * files on disk off the main thread, and two managed dialogs fetch and show track details.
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

public class Radio85889 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Reads the parent class names from a string-array resource on every call, so changing the
     * list means editing that resource rather than this method.
     */
    @Override
    public String[] getParentClassNamesArray () {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static boolean enabled = true;
    /**
     * Delegates to the one static checker that every instance of this activity shares, passing
     * this activity and a fixed key string.
     */
    @Override
    protected boolean isParentReachable () { return parentChecker.isReachable(this, "material"); }
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Holds the toolbar swatch colour once onToolbarSwatchReady supplies one. It is applied only
     * to the music controls container.
     */
    private int controlsBackgroundColor;
    /**
     * Holds the last text passed to setTrackTitle, even when the title view could not be found. It
     * is saved under "StatusText" and reapplied in onCreate. The receivers compare it with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Set from the binder in playbackConnection.onServiceConnected and cleared only in onDestroy.
     * Almost every use null-checks it, because it stays null until the first connection callback
     * runs.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between cacheConnection.onServiceConnected and either onServiceDisconnected or the
     * unbind in onStop. onStart checks it so it binds only once.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    // synchronize the audio cache with the playlist
    private CacheSync syncTask;

    /**
     * Inflated only when managed dialog 2 is first created. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll view, so both must tolerate it being null before then.
     */
    View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. It is saved on rotation, reapplied after
     * layout by a posted scrollTo, and reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * These six strings are the contents of the track-info dialog, filled by setTrackInfo or the
     * tag callback. They are written to and read from the instance-state bundle one by one, so a
     * recreated activity can redisplay the dialog without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Names the item whose info dialog 3 is fetching. It is set before showDialog(3), cleared when
     * a result arrives or the progress dialog is cancelled, and stored as a parcelable on
     * rotation. A non-null value in onCreate therefore counts as restoring track info.
     */
    AudioItem pendingTrackInfo;
    TrackInfoTask trackInfoTask;
    /**
     * The last stream URL whose stats fetch failed with code -3 or -1. isNewTrackHtml compares
     * against it so the same failing URL is not fetched again. The volatile keyword makes a write
     * on one thread visible to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resource arrays need expanding through the playlist manager. It picks
     * the load, save, refresh and onRestart paths, and it survives rotation through the bundle.
     */
    private boolean playlistExpandable;
    /**
     * Set to false in onCreate and consumed by the connection callback and by refreshPlaylistView.
     * When true, either one plays track 0 once and then clears it.
     */
    private boolean autoPlayOnStart;
    /**
     * Set to true when a non-configuration instance is retained and set back to false in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    /**
     * Non-null only while the options menu keeps its refresh item. updateRefreshFlag and
     * stopRefreshSpinner expand or collapse its action view to show refresh progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was requested while no menu item existed yet.
     * onCreateOptionsMenu replays the request once the item exists, and the flag survives
     * rotation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and saved in the bundle.
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 should display track info. Both dismiss paths clear it, and
     * onPrepareDialog fills the view only when it is set.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private CacheSession cacheSession;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Stays -1 until onCreate asks StationNames for a default. The share paths use it to name the
     * station when no track text is available.
     */
    int defaultTitleRes = -1;
    /**
     * A pending ringtone request carried across the permission dialogs: the type code (1 ringtone,
     * 2 notification, 3 alarm) and the playlist index. -1 in either field means nothing is
     * pending, and every exit path of the permission flow resets both.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerSource = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Default text and icon tint until applyThemeColors resolves a theme colour. If the toolbar
     * theme attribute cannot be resolved, this value stays in use.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBound is true once the connection callback has run. serviceBinding is true from the
     * bindService call onward, so a second onStart during a pending bind does not bind twice.
     * onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags gate which context-menu entries exist and which selections onContextItemSelected
     * acts on. With the values here, only the track-info and share entries are added.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;

    private boolean timeVisible = false;
    /**
     * Created when the activity is constructed. Dialog changes are posted through it so they run
     * after the current dialog callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start.
     * -1 means none. Whichever of onServiceConnected or refreshPlaylistView first sees the
     * playlist and service together consumes it and resets it to -1.
     */
    private int pendingAutoPlayTrack = -1;

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected (ComponentName name, IBinder binder) {
            // The cast assumes the service returns a ServiceBinder. The service instance is taken
            // from its serviceRef.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A service that is already paused on this playlist gets the blinking time display
            // straight away, because no Paused state broadcast will arrive to start it.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // If the service already holds a non-empty playlist that is the same as ours, the
            // activity adopts the service's instance, so both share one current index and state.
            // If the service holds nothing, it receives ours. A different non-empty service
            // playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The value 3 is the player type this activity writes wherever it hands a
                        // playlist to the service, and it matches the PLAYER_TYPE extras it sends.
                        audioService.playerType = 3;
                        audioService.setAutoPlayOnLoad(false);
                        AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlayOnLoad(false);
                }
                // A launch-requested track takes priority over plain auto-play. Clearing
                // autoPlayOnStart and returning means refreshPlaylistView will not start playback
                // a second time. For example, AutoPlayTrack=2 plays index 2, and then both flags
                // are spent.
                if (pendingAutoPlayTrack >= 0) {
                    playTrackAt(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                if (autoPlayOnStart) {
                    playTrackAt(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected (ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected (ComponentName name, IBinder binder) {
            // On each connection the cache service is pointed at fixed file names, and a fresh
            // CacheSync run starts so the list's cache badges match the disk.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.prefetch("Radio85889_cache.dat");
            syncTask = new CacheSync();
            // CacheSync reads the playlist and services through this field, so it must be set
            // before execute.
            syncTask.activity = Radio85889.this;
            syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected (ComponentName name) {
            cacheServiceBound = false;
            // The session is dropped because it belongs to the connection that just ended.
            cacheSession = null;
        }
    };

    // toggles the visibility of the current time while paused
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public final void run () {
            // Visibility is applied first and then timeVisible is inverted, so successive ticks
            // alternate between VISIBLE and INVISIBLE. When the view is missing the tick does
            // nothing and the phase does not advance.
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    // updates the seek position once a second while playing
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run () {
            // The runnable reschedules itself one second later only while the service reports
            // playing, so a pause or stop ends the loop on its own. It posts through the seek bar
            // when one is cached, and otherwise through the time view. onStop removes it from both
            // views.
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    // The service returns -1 when it has no position. The label then shows "0:00"
                    // instead of formatting -1.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                    return;
                }
                // Path for when no seek bar has been looked up. Only the time label is updated,
                // and the runnable reposts on that label.
                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(this, 1000L);
                }
            }
        }
    };

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    //   RUN-TIME PERMISSION METHODS
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private void setRingtoneWithPermission (int type, int contextItemIndex) {
        // Storing the request first lets the rationale dialog, the permission callback and
        // onActivityResult recover which item and type the request was for.
        permissionRequestCode = type;
        permissionItemIndex = contextItemIndex;
        // Without storage permission, either a rationale dialog is shown first or the permission
        // is requested straight away. The type itself is the request code, so
        // onRequestPermissionsResult can map 1, 2 and 3 back to ringtone kinds.
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button goes on to the system request. The negative
                        // button shares this listener and lands in default, which drops the
                        // pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio85889.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel (DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }
        // Permission is already held, so the request runs at once. For example, type 2 for item 5
        // calls startRingtoneService(5, TYPE_NOTIFICATION). Any other type does nothing.
        switch (type) {
            case 1:
                startRingtoneService(contextItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startRingtoneService(contextItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startRingtoneService(contextItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The request is done either way, so the pending state is cleared.
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument. Back or
     * outside-touch dismissal goes to the cancel listener instead.
     */
    private void showConfirmDialog (String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Used when the app cannot yet write system settings. On OK the system write-settings screen
     * opens for this package with request code 50, and onActivityResult resumes the stored request
     * from there.
     */
    private void requestWriteSettingsPermission (int type, int contextItemIndex) {
        permissionRequestCode = type;
        permissionItemIndex = contextItemIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The URI targets this app's own package, so the settings screen opens on
                        // its entry.
                        intent.setData(Uri.parse("package:com.dorvavia.Disco.Radio"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel (DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // The decision rests on canWriteSettings instead of resultCode, so the grant is read
        // directly from the system. When granted, the stored request goes back through
        // setRingtoneWithPermission, which may still need the storage permission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionItemIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, permissionItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are ringtone types. An empty grantResults, as with a cancelled request,
     * starts nothing. Pending state is cleared afterward in every branch, including codes passed
     * to super.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    //   PLAYLIST PERSISTENCE
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private void savePlaylist () {
        // The playlist is handed over through the manager's static slot before the service starts,
        // so the service can find it when it handles SAVE. The result comes back as a
        // PLAYLIST_SAVED or ERROR broadcast.
        Intent saveIntent = new Intent("com.dorvavia.Disco.Radio.Radio85889.PlaylistManager.action.SAVE",
                null, this, Radio85889_PlaylistManager.class);
        saveIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio85889_playlist.json");
        Radio85889_PlaylistManager.setLastPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * maxAge is in milliseconds, and onCreate and onRestart pass 86400000, which is 24 hours. The
     * manager answers with PLAYLIST_LOADED, after which the playlist is taken from its static
     * slot, or with PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void loadPlaylist (long maxAge) {
        Intent loadIntent = new Intent("com.dorvavia.Disco.Radio.Radio85889.PlaylistManager.action.LOAD",
                null, this, Radio85889_PlaylistManager.class);
        loadIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio85889_playlist.json");
        loadIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    private void savePlaylistPosition () {
        if (layoutManager != null) {
            // Saves the first fully visible row, or 0 when none is fully visible.
            // refreshPlaylistView scrolls back to it.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            SharedPreferences savedList = getPreferences(MODE_PRIVATE);
            if (savedList != null) {
                SharedPreferences.Editor editor = savedList.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The playback state and current index are saved alongside the scroll
                        // position under fixed keys. commit writes synchronously before onPause
                        // returns.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    //   ACTIVITY CALLBACKS
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics () {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics () {
        return getString(R.string.Radio85889_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A swatch colour of -1 means none was supplied, so only the controls background depends on
     * it. The text colour is passed on either way, and -1 there makes applyThemeColors resolve the
     * colour from the theme.
     */
    @Override
    protected void onToolbarSwatchReady (int swatchColor, int textColor) {
        if (swatchColor != -1) {
            controlsBackgroundColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    public void onDelayedAdLoad () {
        super.onDelayedAdLoad();
        // Reloads the content ad into its layout once the base class allows delayed ad loading.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    //   ADAPTER CALLBACKS
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public final void onItemClick (int index) {
        // A negative index, such as an unbound row, is ignored. The analytics getters that follow
        // are called only for their return values, which are discarded.
        if (index < 0) return;
        playTrackAt(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu (ContextMenu menu, int contextItemIndex) {
        if (playlist != null && playlist.isValidIndex(contextItemIndex)) {
            AudioItem audioItem = playlist.getItem(contextItemIndex);
            // Track info is offered only when the item exists. A missing item still gets a menu,
            // with a generic header.
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, contextItemIndex, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone radio, so devices without telephony do not
            // see it.
            if (ringtoneAllowed && hasPhoneRadio()) {
                menu.add(1, contextItemIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, contextItemIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, contextItemIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, contextItemIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    // get string describing a track
    private String buildNowPlayingText (AudioItem item) {
        // Builds "title (album, artist, year)", leaving out empty parts. For example, title "Song"
        // with album "A" and year "1999" but no artist gives "Song (A, 1999)". A shareable URI is
        // appended after a space. With no title the URI alone is used, and a null item leaves s
        // empty before it is wrapped in listening_to.
        String s = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album, artist, infoString = "";
                album = item.album;
                artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    infoString = title + " (";
                    if (hasAlbum) {
                        infoString += album;
                        if (hasArtist) infoString += ", " + artist;
                        if (hasYear) infoString += ", " + year;
                    } else {
                        if (hasArtist) {
                            infoString += artist;
                            if (hasYear) infoString += ", " + year;
                        } else {
                            if (hasYear) infoString += year;
                        }
                    }
                    infoString += ")";
                } else {
                    infoString = title;
                }
                if (item.hasShareableUri()) {
                    if (infoString.length() > 0) infoString += " ";
                    infoString += item.uri;
                }
                s = infoString;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) s = item.uri;
            }
        }
        return getString(R.string.listening_to, s);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    //   SETTINGS
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private SharedPreferences getPlayerPreferences () {
        // One preferences file holds the shuffle mode (PLAYLIST_MODE) and repeat mode
        // (REPEAT_MODE) written by setPlaylistOrder and setRepeatMode.
        return getSharedPreferences("com.dorvavia.Disco.Radio.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistOrderMode () {
        // Precedence is the saved preference, then the local playlist, then the service, then
        // SEQUENTIAL. valueOf throws IllegalArgumentException if the stored name is not a
        // ShuffleMode constant.
        String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode order = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (order == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            order = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return order;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    //   BUTTON HANDLERS
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onClick (View view) {
        if (view == null) return;
        int viewId = view.getId();
        if (viewId == R.id.play) {
            // Play hands the activity's playlist to the service and starts it at the current
            // index, or 0 without a playlist. Pause and stop just send the service's own actions
            // through startService.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            // When the service holds this playlist, the service moves the track. Otherwise only
            // the local selection moves and the list redraws, without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                // not playing: only move the selection
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                // not playing: only move the selection
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button toggles
            // between just these two.
            Playlist.ShuffleMode mode = getPlaylistOrderMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. Without a
            // playlist the mode counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode mode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
            switch (mode) {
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

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    //   ACTIVITY LIFECYCLE CALLBACKS
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio85889_activity_title);
        // The controls layout has to be inflated into the stub before play, pause and stop are
        // looked up, because findViewById cannot find them until then.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) controlsStub.setVisibility(View.GONE);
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
        trackList = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip re-measuring itself when the adapter changes.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (defaultTitleRes == -1) defaultTitleRes = StationNames.getDefaultIndex(this);

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // restoringTrackInfo is true when the dialog was showing or a fetch was pending. It is
            // later used to skip the 24-hour load limit. Each key must match what
            // onSaveInstanceState writes, including "LastBad7Html".
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfo != null) restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Reapplies the saved status line, which also looks up and caches the title view.
            if (statusText != null) setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        final Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a rotation does not replay the
        // auto-play request. The fromNotification value is read and discarded.
        if (intent != null && savedInstanceState == null) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = false;

        // When the manager is idle, an expandable playlist is loaded, either from the saved JSON
        // file or through a later expansion, and a plain playlist is built here directly from the
        // resource arrays. While the manager is busy, its result will arrive by broadcast once
        // onStart registers the receiver.
        if (!Radio85889_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio85889_track_types, R.array.Radio85889_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A fresh start with no track info loads with a 24-hour limit (86400000 ms).
                // Restoring a dialog passes 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // build the playlist directly from the resource arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The expander gets the same name, source, modes and id that expandPlaylist uses,
                // so isSamePlaylist matches either build against the service's playlist.
                expander.name = "Radio85889/radio_playlist_404187_432666_85889";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Radio85889_track_files, R.array.Radio85889_track_titles,
                        R.array.Radio85889_track_descriptions, R.array.Radio85889_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistOrderMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio85889_track_types, R.array.Radio85889_track_files);
                needRefresh = playlistExpandable;
            }
            // If an expansion is still running, the refresh spinner is started again, or deferred
            // until the menu exists.
            if (Radio85889_PlaylistManager.isExpanding(this)) updateRefreshFlag();
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes applyThemeColors resolve the text colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState (Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is stored only when a fetch is in progress. onCreate treats its
        // presence as restoring track info.
        if (pendingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfo);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing. Otherwise
        // the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart () {
        super.onStart();

        playerSource = PodcastPreferences.getPlayerType(this);

        // serviceBinding stops a second bind while the first is still pending. The bind intent
        // carries the START action and the same player type 3 used elsewhere.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, so onStart never registers a
        // receiver twice. onStop unregisters it and nulls the field. All three go through the
        // process-local broadcast manager.
        if (audioServiceReceiver == null) {
            IntentFilter audioStateFilter = new IntentFilter("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED");
            audioStateFilter.addAction("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioStateFilter.addAction("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED");
            audioStateFilter.addAction("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED");
            audioStateFilter.addAction("com.dorvavia.Disco.Radio.broadcast.ERROR");
            audioStateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioStateFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.dorvavia.Disco.Radio.Radio85889.PlaylistManager.broadcast.PLAYLIST_LOADED");
            audioFilter.addAction("com.dorvavia.Disco.Radio.Radio85889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            audioFilter.addAction("com.dorvavia.Disco.Radio.Radio85889.PlaylistManager.broadcast.PLAYLIST_SAVED");
            audioFilter.addAction("com.dorvavia.Disco.Radio.Radio85889.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            audioFilter.addAction("com.dorvavia.Disco.Radio.Radio85889.PlaylistManager.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, audioFilter);
            }
        }
        // Updates the controls from any service reference already held. onServiceConnected calls
        // this again once the binding completes.
        refreshPlaybackUi();
    }

    @Override
    protected void onPause () {
        super.onPause();
        // Saves the list position on every pause, so returning or recreating scrolls back to the
        // same row.
        savePlaylistPosition();
        retainingConfig = false;
    }

    @Override
    protected void onRestart () {
        super.onRestart();
        // Only expandable playlists react here. An earlier expansion result is expanded again, and
        // a saved one is reloaded with the 24-hour limit. Other statuses change nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio85889_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume () {
        super.onResume();
    }

    @Override
    protected void onStop () {
        super.onStop();
        // Saves the playlist unless the manager is already saving or expanding it.
        if (playlistExpandable && !Radio85889_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // The services are unbound and the receivers unregistered in the same order onStart set
        // them up, and each flag and field is reset so the next onStart repeats the work.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Callbacks are removed from both views before seekBar is nulled below, since a runnable
        // cannot be removed through a reference that is gone.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        stopBlinking();
        // These cached views are dropped so later calls look them up again. trackTitleView being
        // null also lets refreshPlaybackUi rewrite the title on the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint () {
    }

    @Override
    protected void onDestroy () {
        // Cancels any running track-info fetch so its callback cannot show a dialog on a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    //   DIALOGS
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected Dialog onCreateDialog (int id) {
        // Managed dialogs are created once per id until removeDialog, and onPrepareDialog runs on
        // every showDialog. Id 2 is the track-info view and id 3 is the progress dialog that
        // starts the fetch.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick (DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel (DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch. removeDialog(3) makes the next
                // showDialog(3) build a fresh dialog and go through onPrepareDialog again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel (DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section with an empty value is hidden, and a missing title shows the
            // track_has_no_title string instead.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted because the text has only just been set, and
                            // the scroll view can reach the saved offset only after layout.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run () {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackInfo;
            if (item != null) {
                // Live streams fetch server stats unless this URL has already failed. A known
                // failing URL goes straight to the dialog with empty stats.
                if (item.type.isLiveStream()) {
                    if (isNewTrackHtml(item.uri)) {
                        pendingTrackInfo = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(StreamInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only codes -3 and -1 keep the address in lastBadHtml. Any other
                                // error is dropped.
                                if (code == StreamInfoTask.ERROR_NO_SERVER || code == StreamInfoTask.ERROR_NOT_STATS_PAGE) {
                                    lastBadHtml = url;
                                }
                            }
                        });
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    // Shows the dialog with StreamInfo.empty(), which setTrackInfo turns into an
                    // empty stats section.
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                pendingTrackInfo = item;
                // Asset and URL fetches show the file's tags with the item's title and description.
                TrackInfoCallback tagCallback = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo trackInfo) {
                        // The progress dialog is removed before dialog 2 is shown. The empty
                        // shoutcast field hides that section for files.
                        removeDialog(3);
                        trackInfoTask = null;
                        trackInfoTitle = item.title;
                        if (trackInfo != null) {
                            trackInfoArtist = trackInfo.artist;
                            trackInfoAlbum = trackInfo.album;
                            trackInfoYear = trackInfo.year;
                        } else {
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                        }
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        pendingTrackInfo = null;
                        showDialog(2);
                    }
                };
                // Asset paths are prefixed with the playlist folder when one is set. For example,
                // folder "music" and uri "a.mp3" give "music/a.mp3", while a null or empty folder
                // leaves "a.mp3".
                if (item.isAsset()) {
                    MetadataLoader assetTask = new MetadataLoader(tagCallback);
                    trackInfoTask = assetTask;
                    try {
                        String url = item.uri;
                        String folder = (playlist != null ? playlist.folder : null);
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the dialog still appears with title and
                        // description only. The swap is posted because this code runs inside
                        // dialog 3's own prepare call.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfo = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run () {
                                    removeDialog(3);
                                    setTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other non-live item is read as a URL by FileInfoTask, which reports through
                // the same tag callback.
                FileInfoTask urlTask = new FileInfoTask(tagCallback);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed on
            // a later loop pass.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run () {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    // shows or hides a heading, line and text group of the track info dialog
    private void showTrackInfoSection (int headingId, int lineId, int textId, String value) {
        // trackInfoView is used without a null check. The only callers run in onPrepareDialog
        // after it has been checked.
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        if (value != null && value.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(value);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    //   OPTIONS MENU CALLBACKS
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        // When sharing is enabled, the share item is pinned to the toolbar with its icon.
        // Otherwise it is removed.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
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
        // The refresh item is kept only when needRefresh is set, and any deferred progress request
        // is replayed now that the item exists.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) updateRefreshFlag();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This entry only shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so the rebuilt list scrolls back
                // to the same row.
                savePlaylistPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                // share the playing track or else the selected playlist item
                String trackInfoString = "";
                // The playing track is preferred: the service's now-playing text (skipped when it
                // equals no_track) plus a shareable URI. Next comes the selected playlist item,
                // and last the station name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitleText = audioService.getNowPlayingText();
                    if (trackTitleText != null && trackTitleText.length() > 0 &&
                            !trackTitleText.equals(getString(R.string.no_track))) {
                        trackInfoString = getString(R.string.listening_to, trackTitleText);
                    }
                    AudioItem trackInfo = audioService.getCurrentItem();
                    if (trackInfo != null && trackInfo.hasShareableUri()) {
                        if (trackInfoString.length() > 0) trackInfoString += " ";
                        trackInfoString += trackInfo.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackInfoString = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = trackInfoString.length() == 0
                        ? getString(R.string.listening_to, StationNames.getName(this, defaultTitleRes))
                        : trackInfoString;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // The shuffle entries leave handled false, so after the mode changes the result comes
            // from super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    //   CONTEXT MENU CALLBACKS
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onContextItemSelected (MenuItem item) {
        // The item id is the playlist index set in onCreateItemContextMenu. -1 means no index was
        // attached, so the base class handles it.
        final int contextItemIndex = item.getItemId();
        if (contextItemIndex == -1) return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(contextItemIndex);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // Track info is fetched by showing dialog 3. Its onPrepareDialog reads
                    // pendingTrackInfo and starts the matching task.
                    pendingTrackInfo = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Each ringtone kind needs write-settings access first, then storage permission. Both
            // paths keep the type and index for when the grants come back.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, contextItemIndex);
                    } else {
                        requestWriteSettingsPermission(1, contextItemIndex);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, contextItemIndex);
                    } else {
                        requestWriteSettingsPermission(2, contextItemIndex);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, contextItemIndex);
                    } else {
                        requestWriteSettingsPermission(3, contextItemIndex);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(contextItemIndex);
                        if (audioItem != null) {
                            String shareString = buildNowPlayingText(audioItem);
                            // Falls back to naming the station if the built text comes back empty.
                            if (shareString.length() == 0) {
                                shareString = getString(R.string.listening_to, StationNames.getName(this, defaultTitleRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareString);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11:
                // download into the cache, then play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(contextItemIndex);
                    // Only downloadable, non-live items are downloaded. The play PendingIntent
                    // carries the index, playlist id, manager prefix, optional title and a load
                    // PendingIntent, so playback can start and the playlist can be reloaded after
                    // the download ends.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int pendingIntentId = IdGenerator.next();
                        Playlist list = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", contextItemIndex);
                        playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
                        if (list != null) {
                            playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio85889_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio85889_PlaylistManager.createLoadIntent(this, "Radio85889_playlist.json");
                        playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingResult = PendingIntent.getService(this, pendingIntentId, playIntent, 0);
                        if (pendingResult != null) {
                            // A bound cache service downloads directly. Otherwise the same request
                            // is sent as a DOWNLOAD intent with autoplay on.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingResult);
                            } else {
                                Intent downloadIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT", pendingResult);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case 12:
                // download into the cache without playing
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(contextItemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Queues the download without autoplay, directly or through a DOWNLOAD
                        // intent with AUTOPLAY set to false.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(contextItemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(contextItemIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause acts only when the service holds this playlist and the chosen row is its
                // current track.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(contextItemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlayOnLoad(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(contextItemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlayOnLoad(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean cacheChanged = false;
                    // For the current track, replay restarts playback and the saved progress
                    // resets to 0. For other tracks only the cached progress is reset. In both
                    // cases the list redraws.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(contextItemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlayOnLoad(false);
                        audioService.replay();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(contextItemIndex), 0);
                        }
                        cacheChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(contextItemIndex), 0);
                        cacheChanged = true;
                    }
                    if (cacheChanged) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(contextItemIndex);
                    if (audioItem != null) {
                        // Deletes the cached copy through the bound service, or else through a
                        // DELETE intent.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                            return true;
                        }
                        Intent delIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        delIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
                        startService(delIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Reached after the switch breaks, so the selection counts as handled even when a guard
        // blocked the action.
        return true;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    //   RINGTONE ACCESS METHODS
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private boolean canWriteSettings () {
        // Before Android M no special grant exists, so writing is treated as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneRadio () {
        TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone radio. Only an explicit
        // PHONE_TYPE_NONE means none.
        return (telMan == null || telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private String getRingtoneTypeName (int type) {
        int resourceStringId;
        // Only the three RingtoneManager types are accepted. Any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resourceStringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceStringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resourceStringId = R.string.ringtone;
                break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceStringId);
    }

    private void startRingtoneService (int contextItemIndex, int type) {
        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream, and for ringtones a phone radio. Each failure shows its own message.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(contextItemIndex) ? playlist.getItem(contextItemIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService gets the item, the playlist folder and the type. It
                        // reports back with RINGTONE_SET or ERROR broadcasts.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    //   PLAYLIST UTILITY METHODS
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private void expandPlaylist () {
        // The expander built here carries only the playlist's name, source, modes and id. The
        // track arrays go to the service as resource ids, and the service saves the result to the
        // JSON file before broadcasting PLAYLIST_EXPANDED.
        Intent expandIntent = new Intent("com.dorvavia.Disco.Radio.Radio85889.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio85889_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio85889/radio_playlist_404187_432666_85889";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistOrderMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio85889_PlaylistManager.setLastPlaylist(expander.build());
        expandIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio85889_track_files);
        expandIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio85889_track_titles);
        expandIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio85889_track_descriptions);
        expandIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio85889_track_types);
        expandIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio85889_playlist.json");
        expandIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Starts the refresh spinner, or records it for when the menu exists.
        updateRefreshFlag();
    }

    private void refreshPlaylistView () {
        if (trackList == null) {
            return;
        }
        // The adapter is created once and its playlist is swapped on later calls, so the list
        // keeps its adapter across reloads.
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio85889));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences savedList = getPreferences(MODE_PRIVATE);
        if (savedList != null) {
            int listIndex = savedList.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // A new sync run starts after each reload so cache badges match the new items.
        if (audioCacheService != null) {
            syncTask = new CacheSync();
            syncTask.activity = this;
            syncTask.execute();
        }
        // If the playlist or the service is still missing, the auto-play requests stay pending for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            // A pending track plays when the service is stopped, or paused on a different
            // playlist. && binds tighter than ||. For example, a service paused on this same
            // playlist is left alone, but the request is still consumed.
            if (pendingAutoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } else {
                if (!autoPlayOnStart) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    // hands the new playlist to the audio service, keeping the playing track selected
    private void syncServicePlaylist (Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentAudioPlaylist = audioService.getPlaylist();
            // A service with no playlist just receives the new one. A service playing a different
            // playlist, one that differs from the activity's field under isEqualTo and is not the
            // same as the new one under isSamePlaylist, keeps it unchanged.
            if (currentAudioPlaylist != null) {
                Playlist.ensureInitialized();
                // Both callers assign the field before calling, so this compares the service's
                // playlist with the new one.
                if (!currentAudioPlaylist.isEqualTo(playlist)) {
                    if (!currentAudioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentTrackIndex = currentAudioPlaylist.getCurrentIndex();
                    // The service's index is kept when its item still matches the playing item.
                    // Otherwise the playing item is searched for in the new playlist, first as an
                    // item and then by URI. An index of -1 leaves the new playlist's selection
                    // unchanged.
                    if (currentTrackIndex == -1 || !AudioItem.areSame(currentAudioPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentTrack);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The new playlist takes the service's playback state, so the list shows the right
                // playing or paused marker.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void setPlaylistOrder (Playlist.ShuffleMode playlistOrderMode, String toastMessage) {
        if (playlist != null) {
            // The mode is written to both the local and the service playlist plus the preferences,
            // so it survives restarts. Menu callers pass null, which skips the toast.
            playlist.shuffleMode = playlistOrderMode;
        }
        Playlist serviceOrderingPlaylist = null;
        if (audioService != null) serviceOrderingPlaylist = audioService.getPlaylist();
        if (serviceOrderingPlaylist != null) {
            serviceOrderingPlaylist.shuffleMode = playlistOrderMode;
        }
        SharedPreferences audioPrefs = getPlayerPreferences();
        if (audioPrefs != null) {
            SharedPreferences.Editor prefs = audioPrefs.edit();
            if (prefs != null) {
                prefs.putString("PLAYLIST_MODE", playlistOrderMode.name());
                prefs.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    private void setRepeatMode (Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences audioPrefs = getPlayerPreferences();
        if (audioPrefs != null) {
            SharedPreferences.Editor prefs = audioPrefs.edit();
            if (prefs != null) {
                prefs.putString("REPEAT_MODE", repeatMode.name());
                prefs.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    private void showToast (String message) {
        if (message != null && message.length() > 0) {
            // A single Toast is reused, so rapid taps replace its text rather than queueing
            // separate messages.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showTrackInfo (final AudioItem item, final StreamInfo info) {
        // Fetch state is cleared at once. The dialog swap is posted to the handler so it runs
        // outside the task callback and outside any dialog prepare call.
        trackInfoTask = null;
        pendingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackHtml(item.uri);
                }
            });
        }
    }

    private void setTrackInfo (AudioItem item, StreamInfo info) {
        String bandwidthInfo;
        // Stats are used only when info is present and is not the empty instance, compared by
        // reference. For example, title "Jazz" with song "Blue" gives "Jazz", two line separators,
        // then "Blue", followed by status, listeners, peak, max and bitrate lines. The status line
        // reads online whenever status is non-zero.
        if (info != null && info != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + newline + newline + info.getSongTitle() : item.title;
            bandwidthInfo =
                    getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                            getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + newline +
                            getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + newline +
                            getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + newline +
                            getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            trackInfoTitle = item.title;
            bandwidthInfo = "";
        }
        trackInfoShoutcast = bandwidthInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * False for null and for the last URL whose stats fetch failed.
     */
    private boolean isNewTrackHtml (String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean isCachedFilePresent (String fileName) {
        // Called from CacheSync's background thread. It needs a bound cache service to resolve the
        // file name to a path.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // analytics label for audio activity
    private static String getAnalyticsEventName () {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private boolean isPlayingThisPlaylist () {
        // True whenever the service holds the same playlist as the activity, whatever its playback
        // state.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updateRefreshFlag () {
        boolean pending;
        // With the menu item present the spinner starts now. Otherwise progressWhenReady keeps the
        // request until onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        progressWhenReady = pending;
    }

    private void stopRefreshSpinner () {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void refreshPlaybackUi () {
        // Nothing changes unless the service holds this playlist. The title is rewritten only when
        // the title view has not been cached yet, and the progress loop is scheduled only while
        // playing.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getCurrentPosition();
                String displayedTime = currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00";
                setCurrentTimeText(displayedTime);
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updateControlButtons(audioService.isPlaying());
        }
    }

    private void setTrackTitle (String title) {
        statusText = title;
        // The view is looked up lazily and cached. statusText is updated even if the view does not
        // exist yet.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText (String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void resetProgress () {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking () {
        if (blinkRunner != null) {
            blinkRunner.start();
        }
    }

    private void stopBlinking () {
        // Only acts once the time view exists, and it forces the view visible so a stop during an
        // off phase does not leave the time hidden.
        if (blinkRunner != null && currentTimeView != null) {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void playTrackAt (int trackIndex) {
        if (playlist != null) {
            // The selection moves even when nothing can play yet.
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
        // Playback needs an adapter row at that index and a service reference. trackList is used
        // directly, so this must run after onCreate.
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlayOnLoad(false);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing the cached title view makes refreshPlaybackUi fetch and write the new
            // track's title.
            trackTitleView = null;
            // Without a completed binding, the play intent is bound and onServiceConnected
            // refreshes the controls when it arrives.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void applyThemeColors (int color) {
        // -1 asks for the toolbar theme's text colour. If the theme attribute does not resolve,
        // primaryColor keeps its previous value.
        if (color == -1) {
            int themeRes = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int themeRes = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            // The secondary colour is the theme's accent, derived from the primary colour. Only
            // primaryColor tints the play, pause and stop icons and the title and time text.
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeRes), primaryColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateControlButtons (boolean isPlaying) {
        // Pause is shown only when playing and the service holds this playlist, and exactly one of
        // play and pause is visible.
        boolean showPause = (isPlaying && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    //
    //   ASYNCTASKS AND RECEIVERS
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    // cache synchronization task (background thread)
    final class CacheSync extends AsyncTask {

        /**
         * Must be assigned before execute. The task reads the activity's fields through it.
         */
        Radio85889 activity;

        @Override
        protected final Object doInBackground (Object[] params) {
            // Runs off the main thread and reads the activity's playlist and audio service once.
            // It reconciles cache entries with the files on disk and with the service's state, and
            // returns whether anything changed.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean cacheChanged = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on another playlist, an empty item stands in for the
                    // current track, so no row counts as the current one.
                    AudioItem currentTrackItem = playingCurrentPlaylist ?
                            audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem currentItem = playlist.getItem(i);
                        if (currentItem != null) {
                            String mediaId = currentItem.uri;
                            boolean onThisTrack = currentItem.isSameAs(currentTrackItem);
                            if (activity.audioCacheService.contains(mediaId)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(mediaId);
                                // A manual entry loses its flag once its file is gone. A non-manual
                                // DOWNLOADED entry gets the flag when its file exists and falls
                                // back to NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(mediaId, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(mediaId, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(mediaId, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                // Queued entries are handed back to the download queue when the
                                // network allows downloads, but only for downloadable, non-live
                                // items.
                                if (downloadAllowed && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(currentItem.uri);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheState.PLAYING ||
                                        cacheStatus == CacheItem.CacheState.STREAMING) &&
                                        (!playingCurrentPlaylist || !onThisTrack)) {
                                    activity.audioCacheService.setItemStatus(mediaId, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused. A stopped service leaves the
                            // entry unchanged.
                            if (playingCurrentPlaylist && onThisTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(mediaId, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(mediaId, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemStatus(mediaId, CacheItem.CacheState.PAUSED);
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // With no service reference, only the file flags are reconciled. No play state
                    // is touched.
                    int playlistSize = playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem currentItem = playlist.getItem(i);
                        if (currentItem != null) {
                            String mediaId = currentItem.uri;
                            if (activity.audioCacheService.contains(mediaId)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(mediaId);
                                if (cacheItem.cached) {
                                    if (activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(mediaId, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(mediaId, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(mediaId, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled () {
        }

        @Override
        protected final void onPostExecute (Object result) {
            Boolean cacheChanged = (Boolean) result;
            if (!isCancelled() && cacheChanged && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) {
            String messageType = intent.getAction();
            if ("com.dorvavia.Disco.Radio.Radio85889.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(messageType)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the old one. That decides whether the service also switches to the
                // loaded list.
                boolean onCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
                Playlist.ShuffleMode playlistOrderMode = getPlaylistOrderMode();
                Playlist loaded = Radio85889_PlaylistManager.getLastPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // A loaded playlist keeps the replaced playlist's repeat mode and takes the
                    // current order mode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistOrderMode;
                    // The loaded list is synced to the service, shown, and saved back to its file.
                    // The blink check covers a service that was already paused before loading
                    // finished.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (onCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.dorvavia.Disco.Radio.Radio85889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(messageType)) {
                // Nothing usable was saved, so the playlist is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.dorvavia.Disco.Radio.Radio85889.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(messageType)) {
                // Same hand-over as for a loaded playlist, without saving, because the expand
                // request already asked the manager to save. The spinner stops either way.
                boolean onCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
                Playlist.ShuffleMode playlistOrderMode = getPlaylistOrderMode();
                Playlist loaded = Radio85889_PlaylistManager.getLastPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistOrderMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (onCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.dorvavia.Disco.Radio.Radio85889.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(messageType)) {
            } else if ("com.dorvavia.Disco.Radio.Radio85889.PlaylistManager.broadcast.ERROR".equals(messageType)) {
                String status = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the status is not a PlaylistStatus name. Only an expansion
                    // error changes the UI, by stopping the spinner.
                    PlaylistStatus error = PlaylistStatus.valueOf(status);
                    switch (error) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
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
        public void onReceive (Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) {
            String messageType = intent.getAction();
            // Broadcasts are ignored unless the service holds this playlist, so another playlist's
            // playback does not change these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED".equals(messageType)) {
                String playerState = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.STATE");
                intent.getIntExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(playerState)) {
                    // Preparing resets the position display and shows pause straight away. Stopped
                    // resets progress and clears a title that is not the no_track text. Paused
                    // starts blinking. Every state change then redraws the list markers.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updateControlButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updateControlButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updateControlButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED".equals(messageType)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0, which resets the display.
                    int newPos = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPos);
                    setCurrentTimeText(TimeFormatter.format(newPos));
                } else {
                    int newPos = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(newPos));
                }
            } else if ("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(messageType)) {
                String nowPlaying = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Real text is blanked if the service has
                // already stopped and the title is not already no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED".equals(messageType)) {
            } else if ("com.dorvavia.Disco.Radio.broadcast.ERROR".equals(messageType)) {
                String error = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE");
                // Error text from the service replaces the title line.
                if (error != null) setTrackTitle(error);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) {
            String messageType = intent.getAction();
            if ("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET".equals(messageType)) {
            } else if ("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR".equals(messageType)) {
            }
        }
    }
}
