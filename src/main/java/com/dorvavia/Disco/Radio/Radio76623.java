/*
 * Runs the radio list screen: it shows a playlist in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for cached files, and turns button, menu and context-menu
 * actions into intents for those services. The playlist is either built at once from resource
 * arrays or, when those arrays are expandable, loaded, expanded and saved by the
 * Radio76623_PlaylistManager service, which reports back through local broadcasts handled by
 * PlaylistManagerReceiver. The activity's playlist field and the service's playlist are reconciled
 * with isSamePlaylist, and most playback UI updates act only while the service plays this screen's
 * playlist. onStart binds both services and registers the three receivers, and onStop saves,
 * unbinds and unregisters them, so bindings and receivers exist only between those two calls.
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
import android.support.v4.view.MenuItemCompat;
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
 * The activity is its own click listener for the control buttons and the item-click and
 * context-menu listener for the list adapter, so taps and long presses on rows come back into
 * onItemClick and onCreateItemContextMenu with the row's playlist index.
 */
public class Radio76623 extends AndromoActivity
    implements View.OnClickListener,
               AudioListAdapter.ItemClickListener,
               AudioListAdapter.ContextMenuListener
{
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean defaultEnabled = true;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It differs
     * from the values 1 to 3 that the ringtone groups use as runtime-permission request codes, so
     * the two callbacks never confuse each other.
     */
    private static final int REQUEST_CHANGE_SYSTEM_SETTINGS = 50;

    // Menu groups
    private static final int GROUP_SET_RINGTONE = 1;
    /**
     * Each context menu item carries one of these values as its group id and the playlist index as
     * its item id, and onContextItemSelected switches on the group. Groups 1 to 3 are also reused
     * as runtime-permission request codes and as pendingRequestCode, so onRequestPermissionsResult
     * can tell which sound type was asked for.
     */
    private static final int GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int GROUP_SET_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_PLAY_SELECTED_ITEM = 14;
    private static final int GROUP_CONTEXT_PLAY_SELECTED_ITEM = 15;
    private static final int GROUP_CONTEXT_PAUSE = 16;
    private static final int GROUP_CONTEXT_STOP = 17;
    private static final int GROUP_CONTEXT_RESET = 18;
    private static final int GROUP_CACHE_ADD_AND_PLAY = 11;
    private static final int GROUP_CACHE_ADD = 12;
    private static final int GROUP_CACHE_DELETE = 19;
    private static final int GROUP_DELETE_FROM_CACHE = 13;

    /**
     * One file name is passed to the playlist manager for load, save and expand, so all three work
     * on the same saved playlist.
     */
    private static final String PLAYLIST_STATUS_FILENAME = "Radio76623_playlist.json";

    /**
     * Last text written to the track title, kept even when the view is missing. It is saved in
     * onSaveInstanceState, restored in onCreate, and compared with the no_track string to decide
     * whether a stop should blank the title.
     */
    private String statusText;

    /**
     * True when the track resource arrays describe a playlist that must be expanded by the
     * playlist manager; in that case the playlist arrives asynchronously, is saved in onStop and
     * is reloaded or re-expanded in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * needRefreshAction keeps the refresh menu item; progressPending remembers that the refresh
     * animation was requested before the options menu existed, so onCreateOptionsMenu can start it
     * later. Both survive recreation through the saved state bundle.
     */
    private boolean needRefreshAction;
    private boolean progressPending;

    /**
     * The screen's own playlist. After onServiceConnected or a playlist broadcast it may be the
     * very object the service holds, so changes to its index or modes are then seen by the service
     * too.
     */
    private Playlist playlist;
    /**
     * Set only in onServiceConnected and cleared in onDestroy; most methods null-check it because
     * binding completes asynchronously after onStart.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheSession pendingLoader;
    /**
     * serviceBound is true once the connection callback ran; serviceStarting is set when a bind is
     * requested, and together they stop onStart from binding a second time while the first bind is
     * still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean cacheBound;
    /**
     * autoPlayTrack is the index from the launching intent's AutoPlayTrack extra, -1 meaning none;
     * it is consumed once by onServiceConnected or setupPlaylistAdapter, whichever finds both the
     * playlist and the service ready. autoPlayPending asks for index 0 the same way.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * Remember which sound type and which row a ringtone request is for while permission dialogs
     * and the settings screen are open; -1 in either means nothing is pending, and every exit path
     * resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Created and registered in onStart, unregistered and set back to null in onStop, so a null
     * field means that receiver is not registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * One toast is kept and its text replaced, so quick successive messages update the visible
     * toast instead of queueing new ones.
     */
    private Toast toast = null;
    private CacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Refreshed from PodcastPreferences in every onStart; STREAM is only the value before the
     * first start.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Builds the event name by lowercasing the type: "Radio" becomes "radio", giving
     * "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Before Android M the write-settings permission is granted at install time, so only M and
     * later need Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; if the
     * service cannot be obtained the device is treated as having phone hardware.
     */
    private boolean hasPhoneHardware() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Expands the refresh item's action view as a progress indicator. If the options menu has not
     * been created yet, refreshItem is null, so the request is parked in progressPending and
     * replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        progressPending = false;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        } else {
            // the menu is not ready yet; start once it is
            progressPending = true;
        }
    }

    /**
     * Collapses the action view if the menu exists and always clears progressPending, so a request
     * made before the menu appeared is also cancelled.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * The pause button is shown only when the caller says playback is running and the service is
     * playing this screen's playlist; otherwise play is shown. For example, with the service
     * playing another screen's playlist, a true argument still shows play. Views are looked up
     * lazily because the controls come from a ViewStub.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = (isPlaying && isPlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * Returns true when the URI differs from the last one whose stream statistics could not be
     * read, so a known failing URI is not fetched again; a null URI returns false. With
     * lastBadHtml null, any non-null URI returns true.
     */
    private boolean isNewBadHtml(String trackUrl) {
        if (trackUrl != null) {
            return !trackUrl.equals(lastBadHtml);
        }
        return false;
    }

    /**
     * True only when the service is bound, a playlist is loaded and isSamePlaylist matches it
     * against the service's playlist; most playback UI and receiver code is gated on this.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * When binding completes, the service and this screen agree on one playlist: if the service
     * already holds a non-empty playlist that is the same one, its object replaces the local field
     * and the adapter; if it holds none or an empty one, it is given this screen's playlist. A
     * different non-empty playlist in the service is left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service is reached through the binder's reference; the null checks below let the
            // rest of the callback run even if that reference yields nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist reconciliation below, so it acts only if the service was
            // already playing this screen's playlist.
            refreshPlaybackUi();

            // A service that is paused on this playlist when the screen reconnects gets the
            // blinking time display, the same as a Paused state broadcast would give.
            if ((audioService != null) && isPlayingPlaylist()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist aPlaylist = audioService.getPlaylist();
                if ((aPlaylist != null) && (aPlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(aPlaylist)) {
                        playlist = aPlaylist;
                        // Sets the same player type value that the START and PLAY intents send as
                        // the PLAYER_TYPE extra, and turns off automatic play on load, so handing
                        // over the playlist does not by itself start playback.
                        audioService.playerType = 3;
                        audioService.setAutoPlayOnLoad(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(aPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlayOnLoad(false);
                }
                // A track index from the launching intent takes priority over the general pending
                // request, which plays index 0; both are cleared so a later reconnect does not
                // replay them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0); // request could have arrived before service ready
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, it is pointed at its current file and asked to prefetch
     * this screen's cache file, then a CacheSyncTask reconciles every playlist item's cache state
     * with the files on disk and with the player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.prefetch("Radio76623_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio76623.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // pendingLoader is dropped together with the binding so no loader outlives the
            // connection it came from.
            pendingLoader = null;
        }
    };

    /**
     * These flags decide both which context menu entries are added and whether
     * onContextItemSelected acts on them; with these initial values the context menu offers track
     * info and share only.
     */
    private boolean alarmAllowed = false;
    private boolean notificationAllowed = false;
    private boolean ringtoneAllowed = false;
    private boolean shareAllowed = true;

    private boolean shareVisible = true;
    /**
     * Despite its name it holds the index from StationNames.getDefaultIndex, set in onCreate when
     * still -1, and is passed to StationNames.getName for the fallback share text.
     */
    int themeColor = -1;

    /**
     * Flipped on every blink tick so the time view alternates between visible and invisible.
     */
    private boolean blinkVisible = false;

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick applies the current flag and then flips it: the first tick hides the time, the
        // second shows it, and so on. Callers that stop the blinker set the view back to VISIBLE
        // themselves, since the last tick may have left it hidden.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Looks the view up on first use because it lives in the inflated controls layout; does
     * nothing if the layout has no such view.
     */
    private void setTimeCurrentText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Copies the service's position into the seek bar and time text, then reposts itself one
     * second later only while the service reports playing, so the loop ends on its own after a
     * pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeCurrentText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeCurrentText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // Without a seek bar only the text is updated, and the next tick is posted on
                    // the time view instead.
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        setTimeCurrentText(TimeFormatter.format(pos));
                    } else {
                        setTimeCurrentText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Formats a share line from the item: the title, then any of album, artist and year in that
     * order inside parentheses, then the shareable URI. For title "Song", no album, artist "Band"
     * and a shareable URI "u", the text is "Song (Band) u". An item without a title uses its URI
     * alone, and the result is always wrapped in the listening_to string, even when empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;
                if ((item.album != null) && (item.album.length() > 0)) {
                    hasAlbum = true;
                }
                if ((item.artist != null) && (item.artist.length() > 0)) {
                    hasArtist = true;
                }
                if ((item.year != null) && (item.year.length() > 0)) {
                    hasYear = true;
                }

                nowPlayingText = item.title;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += " (";
                    if (hasAlbum) {
                        nowPlayingText += item.album;
                        if (hasArtist) {
                            nowPlayingText += ", " + item.artist;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + item.year;
                        }
                    } else if (hasArtist) {
                        nowPlayingText += item.artist;
                        if (hasYear) {
                            nowPlayingText += ", " + item.year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += item.year;
                    }
                    nowPlayingText += ")";
                }

                // The URI is appended only when the item says it may be shared; a space separates
                // it from any text before it.
                if (item.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    nowPlayingText = item.uri;
                }
            }
        }
        // The format is applied even for a null item, so callers never receive an empty string
        // from this method; the empty-text fallbacks in the share code rely on the formatted
        // string instead.
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * Stores the request and row first, because the permission paths below return early and the
     * result arrives later in onRequestPermissionsResult, which reads pendingItemIndex. Only when
     * storage write permission is already granted does it start the service at once and clear the
     * pending values.
     */
    private void setRingtoneWithPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // display rationale here
                String permissionRationale = getString(R.string.file_save_permission_request);
                // The rationale dialog's OK button asks for the permission with pendingRequestCode
                // as request code; Cancel, any other button and dismissing the dialog all clear
                // the pending request.
                showPermissionRationale(permissionRationale, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                ActivityCompat.requestPermissions(Radio76623.this, permissions, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            } else {
                // request permission without rationale
                String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                // The request code is the menu group, so the result callback can map it back to
                // ringtone, notification or alarm.
                ActivityCompat.requestPermissions(this, permissions, requestCode);
                return; // wait for callback...
            }
        }
        // Maps the menu group to the RingtoneManager type; any other code starts nothing and just
        // clears the pending state.
        switch (requestCode) {
            case GROUP_SET_RINGTONE:
                startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case GROUP_SET_NOTIFICATION_SOUND:
                startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case GROUP_SET_ALARM_SOUND:
                startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing how old that file
     * may be. The result does not come back from this call but through the PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio76623.PlaylistManager.action.LOAD", null, this, Radio76623_PlaylistManager.class);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", PLAYLIST_STATUS_FILENAME);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }


    /**
     * Shuffle and repeat modes are stored here under PLAYLIST_MODE and REPEAT_MODE; list position
     * and player state go to getPreferences(0) instead, which is private to this activity class.
     */
    private static final String PREFS_LOCAL_ACTIVITY = "com.dorvavia.Disco.Radio.AudioActivity";

    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences(PREFS_LOCAL_ACTIVITY, Context.MODE_PRIVATE);
    }

    /**
     * Colors used to tint the controls, replaced by applyToolbarTheme; rotation is recorded in
     * onCreate from the default display and stays -1 if no display is returned.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    private int rotation = -1;

    /**
     * A toolbarColor of -1 means no explicit color: the text color of the theme's toolbar_theme
     * attribute is used, if the attribute resolves. The secondary color starts equal to the
     * primary and becomes the themed accent color when the attribute resolves.
     */
    private void applyToolbarTheme(int toolbarColor) {
        if (toolbarColor == -1) {
            int resId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (resId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            primaryColor = toolbarColor;
        }

        secondaryColor = primaryColor;
        int resId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
        }

        ImageView img;
        img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            // SRC_IN replaces every opaque pixel of the icon with the color while keeping its
            // shape, so the buttons take the toolbar text color.
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text;
        text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }

        img = (ImageView) findViewById(R.id.stop);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The playlist object is handed to the manager through its static setter before the SAVE
     * intent is sent, since the intent itself carries only the file name.
     */
    private void savePlaylist() {
        // Save the playlist as a JSON file...
        Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio76623.PlaylistManager.action.SAVE", null, this, Radio76623_PlaylistManager.class);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", PLAYLIST_STATUS_FILENAME);
        Radio76623_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Created on the thread that constructs the activity, so work posted to it from task callbacks
     * runs on the UI thread where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();
    /**
     * The trackInfo fields hold the text of the track info dialog and its scroll offset; they are
     * saved in onSaveInstanceState and read back in onCreate so the dialog can be rebuilt after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched; non-null only while a fetch is running, saved
     * under GettingTrackInfo so a recreated activity knows a fetch was interrupted.
     */
    AudioItem trackInfoItem;
    /**
     * Kept so the progress dialog's cancel listener and onDestroy can cancel the running fetch.
     */
    TrackInfoTask metadataTask;
    volatile String lastBadHtml; // Holds the last URL for which no metadata could be read
    /**
     * True from the moment the info dialog is shown until it is confirmed or cancelled;
     * onPrepareDialog fills the dialog only while it is true.
     */
    boolean trackInfoShowing;
    private View trackInfoView;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio76623_activity_title);
    }

    /**
     * Starts a full rebuild of the playlist by the manager service. Unlike the synchronous path in
     * onCreate, fromResources is not called here: the four resource array ids travel in the
     * intent, the manager is asked to save after expanding, and the refresh animation runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        // Build the playlist and then save it as a JSON file...
        Context context = getApplicationContext();
        Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio76623.PlaylistManager.action.EXPAND", null, context, Radio76623_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio76623.this);
        expander.name = "Radio76623/radio_playlist_404187_432666_76623";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // The current shuffle preference is applied up front while repeat starts OFF;
        // PlaylistManagerReceiver later overrides both with the values in force when the result
        // arrives.
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio76623_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio76623_track_files);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio76623_track_titles);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio76623_track_descriptions);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio76623_track_types);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", PLAYLIST_STATUS_FILENAME);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Inflates the options menu, promotes share to an always-visible icon when sharing is shown,
     * and keeps the refresh item only when the playlist can be refreshed, storing it in
     * refreshItem for the progress animation.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Save for use when getting the refresh expanding progress
        if (needRefreshAction) {
            // Any animation requested before the menu existed is started now that the item is
            // available.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            // Clearing the field keeps start and stop of the animation from touching an item that
            // was removed from the menu.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * statusText is updated even when the view is missing, so the text still survives recreation
     * through the saved state.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * refreshItem is null until the menu is created or when there is no refresh action.
     * trackTitleView is reset to null in onStop and playTrack, and refreshPlaybackUi only rewrites
     * the title while it is null, so clearing it forces the next refresh to show the service's
     * now-playing text.
     */
    private MenuItem refreshItem;
    private TextView trackTitleView;

    /**
     * Applies the repeat mode to the service and the local playlist, then stores its enum name
     * under REPEAT_MODE. commit writes synchronously so the value is on disk before returning. A
     * toast is shown only for non-empty text; the options menu passes null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences settings = getAudioPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * Sets the shuffle mode on the local playlist and also on the service's playlist object, which
     * may be a different playlist, then stores the name under PLAYLIST_MODE, where getPlaylistMode
     * reads it first.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        if (audioService != null) {
            Playlist aPlaylist = audioService.getPlaylist();
            if (aPlaylist != null) {
                aPlaylist.shuffleMode = shuffleMode;
            }
        }

        SharedPreferences settings = getAudioPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * Returns true for handled items; unhandled ones go to the superclass and its answer is
     * returned. The shuffle items leave handled false, so after changing the mode they still reach
     * the superclass; the repeat items count as handled only when a playlist is loaded.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position and player state are saved before the rebuild replaces the
                // playlist.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // The share text comes from the service's now-playing text and shareable URI when
                // it has a track, else from the local playlist's current item, and finally falls
                // back to the station name when both yield nothing.
                String shareText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title, leaving the URI or the
                    // station fallback to fill the text.
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getName(Radio76623.this, themeColor)); // no current track
                }

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(i);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The stop action name is taken from the service instance so the intent reaches the
            // service class that is actually bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Saving here covers every way of leaving the screen; configChanging is cleared because any
     * retention flagged earlier belongs to a previous configuration change.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        configChanging = false;
    }

    private boolean configChanging;

    /**
     * Set when the system retains the instance for a configuration change and cleared in the next
     * onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Builds the screen: inflates the controls, wires the buttons, sets up the list, restores
     * dialog and refresh state, reads an auto-play request, and then either builds the playlist at
     * once or starts an asynchronous load through the playlist manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio76623_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The controls layout is swapped into the stub; with NO_ID as inflated id, the
            // inflated root keeps the id from its own layout file. If inflation returns nothing
            // the stub is hidden.
            stub.setLayoutResource(R.layout.radio_controls); // sets custom layout xml
            stub.setInflatedId(View.NO_ID);
            View vs = stub.inflate();
            if (vs == null) {
                stub.setVisibility(View.GONE);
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
        // Fixed size tells the RecyclerView that item changes do not resize the list itself, so
        // adapter updates skip a full layout of the view.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = StationNames.getDefaultIndex(this);
        }

        // Becomes true when the saved state shows a metadata fetch was running, which makes the
        // playlist load below pass a maximum age of 0.
        boolean waitingForRestore = false;
        // Each key read here must match the one written in onSaveInstanceState, including
        // LastBad7Html and StartProgressWhenActionReady.
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                waitingForRestore = true;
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
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play request is read only on a fresh launch; a recreated activity ignores it,
        // so rotating the screen does not restart the requested track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is idle, an expandable playlist is loaded asynchronously and arrives
        // through PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. A plain one is built synchronously from
        // the resource arrays and shown at once.
        if (!Radio76623_PlaylistManager.isLoadingOrExpanding(this)) {
            // no saved playlist...
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio76623_track_types, R.array.Radio76623_track_files);
            // Expandable playlists also get the refresh menu action. The maximum age is 60 * 60 *
            // 24 * 1000 = 86,400,000 ms, one day, but 0 when the track info dialog was showing or
            // a fetch was interrupted.
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = (trackInfoShowing || waitingForRestore) ? 0 : (60 * 60 * 24 * 1000); // one day
                loadPlaylist(maxAge); // async
            } else {
                // A playlist that needs no expansion is built synchronously from the four resource
                // arrays and shown at once, so no broadcast is awaited.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio76623/radio_playlist_404187_432666_76623";
                expander = expander.fromResources(this, R.array.Radio76623_track_files, R.array.Radio76623_track_titles, R.array.Radio76623_track_descriptions, R.array.Radio76623_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                setupPlaylistAdapter();
            }
        } else {
            // The manager is already busy and its broadcast will deliver the playlist.
            // Expandability is recomputed only on a fresh launch, since a recreated activity
            // restored it from the bundle above.
            if (savedInstanceState == null) {
                // a saved playlist file exists
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio76623_track_types, R.array.Radio76623_track_files);
                needRefreshAction = playlistExpandable;
            }
            // While an expansion is running the refresh animation is shown; PLAYLIST_EXPANDED or
            // an expanding error stops it.
            if (Radio76623_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then change the music stream even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 applies theme-derived colors until onToolbarSwatchReady supplies real ones.
        applyToolbarTheme(-1);
    }

    /**
     * Cancels a running metadata fetch, allowing it to be interrupted, and stops the blinker so no
     * tick or callback touches views of a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        if (blinker != null) {
            blinker.stop();
        }

        super.onDestroy();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A swatch of -1 means none was found, so the controls keep their background; the title color
     * is passed on as is, and applyToolbarTheme falls back to the theme when it is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(titleColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private int toolbarColor;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Creates the list adapter on first use and afterwards only swaps its playlist, then restores
     * the saved scroll position, resyncs cache state when the cache service is bound, and consumes
     * any auto-play request.
     */
    private void setupPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio76623));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences(0) is the private preference file of this activity; listIndex is written
        // there by savePlaylistState.
        SharedPreferences settings = getPreferences(0);
        if (settings != null) {
            int offset = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(offset);
            }
        }
        if (cacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }

        // An auto-play request plays only when the service is stopped, or paused on a different
        // playlist, so a track the user paused on this playlist is not restarted. For example,
        // with the service paused on this playlist and autoPlayTrack 2, nothing plays but the
        // request is cleared. Without a service the requests stay for onServiceConnected.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean dualMode = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !dualMode)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // No request is pending, so there is nothing to clear and the method ends here.
                if (!autoPlayPending) {
                    return;
                }
                boolean dualMode = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !dualMode)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the single toast created on first use gets the
     * new text and is shown again.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * A stored PLAYLIST_MODE wins; without one the loaded playlist's mode is used, then the
     * service's, and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getAudioPrefs();
        if (settings != null) {
            String savedMode = settings.getString("PLAYLIST_MODE", null);
            if (savedMode != null) {
                mode = Playlist.ShuffleMode.valueOf(savedMode);
            }
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the name
     * is resolved to a full path by the cache service and checked on disk.
     */
    private boolean cachedFileExists(String localPath) {
        return (cacheService != null) && (localPath != null) && (localPath.length() > 0)
                && new File(cacheService.getFilePath(localPath)).exists();
    }

    // Copies the position of the service's playlist into a newly loaded one and hands it to the service
    private void copyPositionFromService(Playlist newPlaylist) {
        // The receivers assign the new playlist to the field before calling this, so the isEqualTo
        // test compares the service's playlist with the new one. When they differ but
        // isSamePlaylist matches, the position is carried over: the old index if it still points
        // at the service's current item, else the current item's index in the new list, found by
        // item and then by URI. A different playlist in the service ends the method without
        // handing anything over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.ensureInitialized();
                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int oldPosition = oldPlaylist.getCurrentIndex();
                    if ((oldPosition == -1) || !AudioItem.areSame(oldPlaylist.getItem(oldPosition), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            oldPosition = newPlaylist.indexOf(currentItem);
                            if (oldPosition == -1) {
                                oldPosition = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            oldPosition = -1;
                        }
                    }
                    // An index not valid in the new playlist, including -1 from a failed search,
                    // leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(oldPosition)) {
                        newPlaylist.setCurrentIndex(oldPosition);
                    }
                }
                // The playback state is copied whenever the service has a playlist, even when no
                // position needed copying.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Tell the audioService to update its data source...
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Called from fetch callbacks, so the dialog work is posted to the UI thread. It clears the
     * fetch state, removes the progress dialog, fills the dialog fields and shows the info dialog.
     * With a song title "X" for an item titled "Name", the dialog title becomes "Name", two line
     * breaks, then "X".
     */
    private void showTrackInfo(AudioItem item, StreamInfo info) {
        metadataTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GET_METADATA);

                    String shoutcastTrackInfo;
                    // Compared by reference with StreamInfo.empty().
                    if ((info == null) || (info == StreamInfo.empty())) {
                        shoutcastTrackInfo = "";
                        trackInfoTitle = item.title;
                    } else {
                        shoutcastTrackInfo = "";
                        String lineBreak = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineBreak + lineBreak + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 selects the offline text and any other value the online
                        // text; the listener, peak, maximum and bitrate lines follow, each
                        // separated by the platform line separator.
                        shoutcastTrackInfo += getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastTrackInfo += lineBreak;
                        shoutcastTrackInfo += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcastTrackInfo += lineBreak;
                        shoutcastTrackInfo += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcastTrackInfo += lineBreak;
                        shoutcastTrackInfo += getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcastTrackInfo += lineBreak;
                        shoutcastTrackInfo += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = shoutcastTrackInfo;
                    // Streams have no artist, album or year, so those sections end up hidden in
                    // onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ids for the activity's managed dialogs: showDialog builds each once through onCreateDialog,
     * and onPrepareDialog runs on every show, which is where content is filled in and where a
     * metadata fetch is started.
     */
    protected static final int DIALOG_TRACK_INFO = 2;
    protected static final int DIALOG_GET_METADATA = 3;

    /**
     * The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset; confirming or cancelling clears
     * trackInfoShowing so a recreated activity does not refill it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(Radio76623.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                return dialog;
            case DIALOG_GET_METADATA:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and forgets its item, so
                // onSaveInstanceState no longer records an interrupted fetch; with no task running
                // it does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GET_METADATA);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the info dialog, copies the stored text into its views; for the progress dialog, starts
     * the metadata fetch for trackInfoItem, which is why showing that dialog is how a fetch
     * begins.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (trackInfoShowing && (trackInfoView != null)) {
                    TextView text;
                    text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty or missing title shows the track_has_no_title text instead of a
                        // blank line.
                        text.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Each section's heading, divider line and text are shown together when its
                    // value is non-empty and hidden together otherwise; the album, year,
                    // statistics and description sections below follow the same pattern.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    // The statistics section has content only when showTrackInfo built it from a
                    // stream result; file tracks set it to empty, so it stays hidden for them.
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text is laid out; the
                            // offset is 0 for fresh info and the saved one after recreation.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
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
                break;
            case DIALOG_GET_METADATA:
                // A final local copy is captured by the callbacks below because the field is
                // cleared when a result is shown or the fetch is cancelled.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams fetch stream statistics, but a URI already known to fail is
                    // skipped and the dialog is shown at once with an empty result.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            trackInfoItem = item;
                            StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.ResultListener() {
                                public void onError(final String html, final int errorCode) {
                                    // Only codes -3 and -1 keep the page; the empty result that
                                    // follows shows the dialog.
                                    if (errorCode == StreamInfoTask.ERROR_NO_SERVER || errorCode == StreamInfoTask.ERROR_NOT_STATS_PAGE) {
                                        lastBadHtml = html;
                                    }
                                }

                                // StreamInfo.empty() is compared by reference; any other result
                                // means the statistics were read, so the remembered failing value
                                // is cleared before the dialog is shown.
                                public void onResult(StreamInfo info) {
                                    if (info != StreamInfo.empty()) {
                                        lastBadHtml = null;
                                    }
                                    showTrackInfo(item, info);
                                }
                            });
                            metadataTask = task;
                            task.execute(item.uri);
                        } else {
                            // already done that
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        // Shared by both file paths below: it clears the fetch state, removes the
                        // progress dialog and fills the dialog from the item plus whatever track
                        // info was found.
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo track) {
                                metadataTask = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_GET_METADATA);
                                // Title and description come from the item; without track info,
                                // artist, album and year are blanked.
                                trackInfoTitle = item.title;
                                trackInfoArtist = (track != null) ? track.artist : "";
                                trackInfoAlbum = (track != null) ? track.album : "";
                                trackInfoYear = (track != null) ? track.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                trackInfoShowing = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        // Asset tracks are opened from the APK's assets, inside the playlist's
                        // folder when one is set: folder "music" and URI "a.mp3" give
                        // "music/a.mp3".
                        if (item.isAsset()) {
                            MetadataLoader task = new MetadataLoader(callback);
                            metadataTask = task;
                            try {
                                String path = item.uri;

                                String folderName = (playlist != null) ? playlist.folder : null;
                                if ((folderName != null) && !"".equals(folderName)) {
                                    path = folderName + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(afd);
                            } catch (IOException e) {
                                // If the asset cannot be opened, the dialog still appears, with
                                // the item's own title and description and no track info.
                                e.printStackTrace();
                                metadataTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            showTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other tracks are read from their URI in a background task.
                            FileInfoTask task = new FileInfoTask(callback);
                            metadataTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // No item means there is nothing to fetch, so the progress dialog is removed
                    // on the next pass of the UI loop instead of spinning forever.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_GET_METADATA);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the first fully visible row, 0 when none is, plus the playlist's playback state and
     * current index. Nothing is written before onCreate has set up the layout manager.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int offset = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (offset == RecyclerView.NO_POSITION) {
                offset = 0;
            }

            SharedPreferences settings = getPreferences(0);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", offset);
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
     * Binds to the audio service with a START intent and to the cache service, both with
     * BIND_AUTO_CREATE so they are created if needed, then registers the three local broadcast
     * receivers. The flags keep a second onStart from binding or registering twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent playIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.Radio76623.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio76623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio76623.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio76623.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio76623.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Usually does nothing on the first start because binding has not completed yet;
        // onServiceConnected refreshes again once the service is available.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist, stops the cache sync, unbinds both services and unregisters
     * the receivers, reversing onStart so nothing stays connected while the screen is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written out as the activity stops, unless the manager is
        // already saving or expanding it.
        if (playlistExpandable) {
            // The save is skipped while the manager is already saving or expanding, since the
            // expand request itself asks for a save.
            if (!Radio76623_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // serviceStarting is reset with the binding so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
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

        // Dropping the title view makes refreshPlaybackUi rewrite the title after the next start;
        // the seek bar is looked up again when a Stopped state arrives.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Acts only while the service plays this screen's playlist: writes the now-playing title if
     * the title view is not cached yet, shows the position, starts the one-second updater while
     * playing and sets the play and pause buttons.
     */
    private void refreshPlaybackUi() {
        if (audioService != null) {
            if (isPlayingPlaylist()) {
                boolean hasPlayer = audioService.hasTrack();
                if (hasPlayer) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        setTimeCurrentText(TimeFormatter.format(pos));
                    } else {
                        setTimeCurrentText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            timeCurrentView.postDelayed(progressUpdater, 1000L);
                        }
                    }
                } else {
                    setTimeCurrentText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * When an expandable playlist's screen comes back, an EXPANDED status triggers a fresh
     * expansion, while SAVED reloads the file if it is at most one day old: 24 * 60 * 60 * 1000 =
     * 86,400,000 ms.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio76623_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // one day
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Writes the dialog text, fetch item, refresh flags and status text under the keys onCreate
     * reads. The scroll offset is taken from the live view only while the info dialog is showing;
     * otherwise no offset is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && (trackInfoView != null)) {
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

        outState.putBoolean("StartProgressWhenActionReady", progressPending);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Checks in order that external storage is mounted, a playlist is loaded, the index is valid,
     * the item is not a live stream and, for a ringtone, that the device has phone hardware; each
     * failure shows a toast and stops. On success SetRingtoneService receives the item, the
     * playlist folder and the sound type.
     */
    private void startSetRingtoneService(int index, int ringtoneType) {
        // Ensure that mounted external storage exists before trying to use it
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String toastMessage = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                boolean isStream = item.type.isLiveStream();
                if (isStream) {
                    String toastMessage = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                    Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                    return;
                }
                boolean phoneHardware = hasPhoneHardware();
                if (!phoneHardware && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by this screen have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int messageId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                messageId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                messageId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(messageId);
    }

    /**
     * Adds entries whose item id is the playlist index and whose group id is the action. An
     * invalid index or no playlist leaves the menu empty; a missing item still gets a header and
     * the permitted sound and share entries, but no track info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    menu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed) {
                    if (hasPhoneHardware()) {
                        menu.add(GROUP_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationAllowed) {
                    menu.add(GROUP_SET_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(GROUP_SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Negative indexes, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The item id is the playlist index and the group selects the action. A case that breaks
     * without acting still reaches the final return true, so only unknown groups and an index of
     * -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case GROUP_SET_RINGTONE:
                    if (ringtoneAllowed) {
                        // Setting a sound first needs the write-settings permission; when it is
                        // missing the settings screen is requested, and onActivityResult re-enters
                        // setRingtoneWithPermission afterwards.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(GROUP_SET_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(GROUP_SET_RINGTONE, index);
                        }
                        return true;
                    }
                    break;
                case GROUP_SET_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(GROUP_SET_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(GROUP_SET_NOTIFICATION_SOUND, index);
                        }
                        return true;
                    }
                    break;
                case GROUP_SET_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(GROUP_SET_ALARM_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(GROUP_SET_ALARM_SOUND, index);
                        }
                        return true;
                    }
                    break;
                case GROUP_PLAY_SELECTED_ITEM:
                case GROUP_CONTEXT_PLAY_SELECTED_ITEM:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Downloads the track into the cache and hands the cache a PendingIntent that
                // sends PLAY for this index to AudioService, along with the playlist id, the
                // manager prefix, the title and a PendingIntent that can reload the saved
                // playlist. Live streams and items that cannot be downloaded fall through without
                // acting.
                case GROUP_CACHE_ADD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isDownloadable()) {
                            boolean isStream = audioItem.type.isLiveStream();
                            if (!isStream) {
                                // Fresh request codes from IdGenerator keep these PendingIntents
                                // distinct; with flags 0 a PendingIntent matching an existing one
                                // would reuse it and its old extras.
                                int requestCode = IdGenerator.next();

                                Playlist aPlaylist = playlist;
                                String itemTitle = audioItem.title;

                                Intent swapIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.PLAY", null, this, AudioService.class);
                                swapIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", index);
                                swapIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
                                if (aPlaylist != null) {
                                    swapIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_ID", aPlaylist.id);
                                }
                                swapIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio76623_PlaylistManager.getPrefix());

                                if ((itemTitle != null) && !itemTitle.isEmpty()) {
                                    swapIntent.putExtra("com.dorvavia.Disco.Radio.extra.TITLE", itemTitle);
                                }

                                Intent loadPlaylistIntent = Radio76623_PlaylistManager.createLoadIntent(this, PLAYLIST_STATUS_FILENAME);
                                swapIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                                PendingIntent onPlaybackStarted = PendingIntent.getService(this, requestCode, swapIntent, 0);
                                if (onPlaybackStarted == null) {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }

                                // The bound cache is called directly; otherwise the same download
                                // with autoplay is requested by starting the cache service with a
                                // DOWNLOAD intent.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, onPlaybackStarted);
                                } else {
                                    Intent intent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT", onPlaybackStarted);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                        }
                    }
                    break;
                // Queues the download without playing, through the bound cache or a DOWNLOAD
                // intent with AUTOPLAY false.
                case GROUP_CACHE_ADD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isDownloadable()) {
                            boolean isStream = audioItem.type.isLiveStream();
                            if (!isStream) {
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(audioItem.uri);
                                } else {
                                    Intent intent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                                return true;
                            }
                        }
                    }
                    break;
                // This group cancels the item's download, and only while the cache service is
                // bound.
                case GROUP_DELETE_FROM_CACHE:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                    }
                    break;
                // Pause and stop apply only when the row is the current track of the playlist the
                // service is playing; automatic play on load is turned off first.
                case GROUP_CONTEXT_PAUSE:
                    if ((audioService != null) && (playlist != null)) {
                        if (isPlayingPlaylist() && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlayOnLoad(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case GROUP_CONTEXT_STOP:
                    if ((audioService != null) && (playlist != null)) {
                        if (isPlayingPlaylist() && playlist.isCurrentIndex(index)) {
                            // When clicked while playing this track, stops the playback
                            audioService.playerType = 3;
                            audioService.setAutoPlayOnLoad(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                // Deletes the cached copy through the bound service, or through a DELETE intent to
                // the cache service when not bound.
                case GROUP_CACHE_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                                return true;
                            }
                            Intent intent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DELETE", null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                // On the current track of the playing playlist this replays from the start and
                // zeroes its stored progress; on any other row it only zeroes the stored progress,
                // which needs the bound cache. The list is redrawn when anything was reset.
                case GROUP_CONTEXT_RESET:
                    boolean resetTrack = false;
                    if ((audioService != null) && (playlist != null)) {
                        if (isPlayingPlaylist() && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlayOnLoad(false);
                            audioService.replay();
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            resetTrack = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                            resetTrack = true;
                        }
                    }
                    if (resetTrack) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                    break;
                // Stores the item and shows the progress dialog; onPrepareDialog then starts the
                // actual fetch.
                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GET_METADATA);
                        }
                    }
                    break;
                // Shares the row's formatted text as plain text; a missing item or playlist shows
                // an error toast instead.
                case GROUP_SHARE:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String shareText = buildNowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, StationNames.getName(Radio76623.this, themeColor)); // no current track
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Stores the pending request, then explains why write-settings access is needed. OK opens the
     * system screen for this package under REQUEST_CHANGE_SYSTEM_SETTINGS; Cancel or dismissing
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        String permissionRationale = getString(R.string.write_settings_permission_request);
        showPermissionRationale(permissionRationale, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dorvavia.Disco.Radio"));
                        startActivityForResult(intent, REQUEST_CHANGE_SYSTEM_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * A grant for one of the three sound groups starts the service for the row stored in
     * pendingItemIndex; an empty result array means the request was cancelled. Pending values are
     * cleared on every path, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case GROUP_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case GROUP_SET_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case GROUP_SET_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * The same click listener serves OK and Cancel; the button id passed to it tells them apart.
     */
    private void showPermissionRationale(String statement, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(statement)
                .setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Back from the settings screen, permission is checked again rather than trusting the result
     * code. If granted, the stored request resumes through setRingtoneWithPermission, which goes
     * on to the storage check: pending group 1 and row 4 lead to the ringtone flow for row 4.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((requestCode == REQUEST_CHANGE_SYSTEM_SETTINGS)) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
                    setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Marks the index as current, then plays it only when the adapter has an item there and the
     * service is bound: the service gets the playlist and a PLAY intent with the index. The title
     * view is released so the refresh writes the new now-playing text.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlayOnLoad(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", index);
            startService(intent);

            trackTitleView = null;
            // When the service connection is gone the same PLAY intent is used to bind again, and
            // onServiceConnected will refresh the UI.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play resumes at the playlist's current index, or 0 without a playlist, and first gives
        // the service this screen's playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // While the service plays this playlist, previous and next go to the service;
            // otherwise only the local cursor moves and the list is redrawn, without starting
            // playback.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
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
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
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
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the effective mode from
            // getPlaylistMode, with a toast each time.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist it
            // starts from OFF.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcasts are ignored unless the service plays this screen's playlist, which also covers
     * the service not being bound. State changes update buttons, time and blinking and then redraw
     * the list so row indicators follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED".equals(action)) {
                final String stateArg = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.STATE");
                intent.getIntExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateArg);
                switch (state) {
                    // Preparing shows the new title and the pause button at once and resets the
                    // time to "0:00" before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrentText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Stopped resets the position and blanks the title unless it already shows the
                    // no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrentText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // The position extra defaults to 0, shown as the time text and, when there is a seek
            // bar, as its progress.
            if ("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeCurrentText(TimeFormatter.format(seekPosition));
                } else {
                    final int seekPosition = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
                    setTimeCurrentText(TimeFormatter.format(seekPosition));
                }
                return;
            }

            // An empty title becomes the no_track text. A non-empty title that arrives while the
            // service is stopped and the current title is not no_track blanks the title instead,
            // so a stopped player shows nothing.
            if ("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleArg = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT");
                if ((titleArg == null) || (titleArg.length() == 0)) {
                    titleArg = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if ((state == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        titleArg = "";
                    }
                }
                setTrackTitle(titleArg);
                return;
            }

            if ("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            // Service errors are shown in the track title line; an error without a message leaves
            // the title unchanged.
            if ("com.dorvavia.Disco.Radio.broadcast.ERROR".equals(action)) {
                String errMsgArg = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE");
                if (errMsgArg != null) {
                    setTrackTitle(errMsgArg);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results: a loaded or expanded playlist replaces the local
     * one, NOT_LOADED starts an expansion, and an expanding error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dorvavia.Disco.Radio.Radio76623.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's playlist
                // with the old local one: the new playlist goes to the service only if the service
                // had none or held this same playlist.
                boolean autoPlay = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // The shuffle mode comes from getPlaylistMode, which prefers the stored preference
                // over the loaded playlist's own value.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist aPlaylist = Radio76623_PlaylistManager.getCurrentPlaylist();
                if (aPlaylist != null) {
                    playlist = aPlaylist;
                    // Repeat is kept from the replaced playlist (OFF when there was none) and
                    // shuffle reapplied on every load, overriding the loaded values.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Copy position details from the service's playlist
                    copyPositionFromService(playlist);

                    // Must follow copyPositionFromService so the adapter shows the copied position
                    // and any auto-play request sees the final playlist.
                    setupPlaylistAdapter();

                    // For usefulness and consistency, save the 'working' playlist now...
                    savePlaylist();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null) {
                        // A service already paused on this playlist gets the blinking time, as in
                        // onServiceConnected.
                        if (isPlayingPlaylist()) {
                            AudioService.PlaybackState state = audioService.getPlaybackState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
                return;
            }

            if ("com.dorvavia.Disco.Radio.Radio76623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file was loaded, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
                return;
            }

            // Same as a load, but without saving here because the expand request already asked the
            // manager to save after expanding; the refresh animation stops even when no playlist
            // came back.
            if ("com.dorvavia.Disco.Radio.Radio76623.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoPlay = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist aPlaylist = Radio76623_PlaylistManager.getCurrentPlaylist();
                if (aPlaylist != null) {
                    playlist = aPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Copy position details from the service's playlist
                    copyPositionFromService(playlist);

                    setupPlaylistAdapter();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
                return;
            }

            if ("com.dorvavia.Disco.Radio.Radio76623.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            // The status extra must name a PlaylistStatus constant; only expanding errors need
            // action, because only expansion runs the refresh animation.
            if ("com.dorvavia.Disco.Radio.Radio76623.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dorvavia.Disco.Radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Brings the cache state of every playlist item in line with the files and the player
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Set by the creator before execute; the background work reads the activity's playlist,
         * services and helpers through it.
         */
        Radio76623 activity;

        /**
         * Works on the playlist and services captured at the start. With the audio service bound
         * it also marks the current item as playing, streaming or paused and resets stale playing
         * states; without it only file presence is reconciled. Returns whether any cache entry
         * changed.
         */
        @Override
        protected final Object doInBackground(Object... args) {
            Playlist current = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean playlistRebuilt = false;
            if ((current != null) && (activity.cacheService != null)) {
                // Read once per run, so a network change during the loop takes effect only on the
                // next sync.
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (audioService != null) {
                    boolean sameAsCurrent = current.isSamePlaylist(audioService.getPlaylist());
                    // The current item comes from the service only when it plays this playlist;
                    // otherwise AudioItem.empty() is what each item is compared with.
                    AudioItem currentItem = sameAsCurrent ? audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = current.size();
                    // The loop also checks isCancelled, so cancelling in onStop ends the walk
                    // between items.
                    for (int i = 0; (i < playlistSize) && !isCancelled(); i++) {
                        AudioItem item = current.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String remoteId = item.uri;
                        boolean equalsCurrent = item.isSameAs(currentItem);
                        if (activity.cacheService.contains(remoteId)) {
                            CacheItem cacheItem = activity.cacheService.getItem(remoteId);
                            // A permanent entry stays permanent only while its file is present. A
                            // DOWNLOADED entry becomes permanent under the same condition and
                            // otherwise falls back to NONE.
                            if (cacheItem.cached) {
                                if (!activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(remoteId, false);
                                    playlistRebuilt = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(remoteId, true);
                                } else {
                                    activity.cacheService.setItemStatus(remoteId, CacheItem.CacheState.NONE);
                                }
                                playlistRebuilt = true;
                            }

                            CacheItem.CacheState cacheItemStatus = cacheItem.state;
                            // Queued entries are re-enqueued when downloads are allowed. Entries
                            // left as PLAYING or STREAMING that are not the service's current item
                            // of this playlist are set to STOPPED.
                            if (downloadAllowed && (cacheItemStatus == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.enqueueDownload(item.uri);
                                }
                            } else if (((cacheItemStatus == CacheItem.CacheState.PLAYING) || (cacheItemStatus == CacheItem.CacheState.STREAMING))
                                    && (!sameAsCurrent || !equalsCurrent)) {
                                activity.cacheService.setItemStatus(remoteId, CacheItem.CacheState.STOPPED);
                                playlistRebuilt = true;
                            }
                        }
                        // The service's current item takes its live state, so a row shows
                        // streaming, playing or paused after a reconnect.
                        if (sameAsCurrent && equalsCurrent) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(remoteId, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(remoteId, CacheItem.CacheState.PLAYING);
                                }
                                playlistRebuilt = true;
                            } else if (audioService.isPaused()) {
                                activity.cacheService.setItemStatus(remoteId, CacheItem.CacheState.PAUSED);
                                playlistRebuilt = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only file presence matters: a permanent entry
                    // loses its flag when the file is gone, and a DOWNLOADED entry becomes
                    // permanent or drops to NONE.
                    int playlistSize = current.size();
                    for (int i = 0; (i < playlistSize) && !isCancelled(); i++) {
                        AudioItem item = current.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String remoteId = item.uri;
                        if (activity.cacheService.contains(remoteId)) {
                            CacheItem cacheItem = activity.cacheService.getItem(remoteId);
                            if (cacheItem.cached) {
                                if (activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemFlag(remoteId, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(remoteId, true);
                                } else {
                                    activity.cacheService.setItemStatus(remoteId, CacheItem.CacheState.NONE);
                                }
                            }
                            playlistRebuilt = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(playlistRebuilt);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the background run changed a cache entry and was not
         * cancelled, and only while the activity still has its RecyclerView.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean playlistRebuilt = (Boolean) result;
            if (!isCancelled() && playlistRebuilt && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
