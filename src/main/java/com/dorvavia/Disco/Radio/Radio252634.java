/*
 * Shows a radio station playlist in a RecyclerView with play, pause, stop, previous and next
 * controls, and drives playback through a bound AudioService that receives this activity's
 * Playlist object plus action intents. The list is either built at once from four resource arrays
 * or, when expandable, loaded, expanded and saved in the background by
 * Radio252634_PlaylistManager, which answers through PlaylistManagerReceiver. onStart binds
 * AudioService and AudioCacheService and registers three local receivers; onStop saves the list,
 * unbinds both services and unregisters the receivers. Context menu actions for track info,
 * sounds, sharing and downloads pass through dialogs, permission prompts and background tasks, and
 * fields carry their state from one callback to the next.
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
 * Radio playlist screen. Binds to AudioService between onStart and onStop for playback. Has the
 * playlist manager service load, save and expand the list, and follows both through local
 * broadcasts. Only this activity's own list drives the player UI.
 */
public class Radio252634 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Static, so one checker serves every instance of this activity. isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;

    // Playlist and item selection
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown in the recycler. It can be replaced by a list built from resources, by a list
     * from the playlist manager, or by the service's own instance when onServiceConnected finds
     * that the two match. After that adoption, changes to its index or modes are seen by the
     * service as well.
     */
    private Playlist playlist;
    /**
     * Cached title view. A null value also works as a signal: updatePlayerUi reads the now-playing
     * text from the service only while this is null, and that is why playTrack and onStop clear
     * it.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * Stays -1 until onCreate asks StationNames for the default. The station name it selects is
     * used in share text when neither the service nor the playlist supplies a title.
     */
    int stationIndex = -1;
    /**
     * Last text passed to setTrackTitle. It is saved with the instance state and compared with the
     * no_track string, so a stopped player doesn't blank the title while it reads no_track.
     */
    private String statusText;
    // AudioService
    private AudioService audioService;
    // Blinks the time indicator
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick shows the time when blinkState is true and then flips it, so the time
            // alternates between visible and invisible. The Preparing, Stopped and Playing
            // broadcasts stop the blinker and force the view visible so it doesn't stay hidden.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Set in onCreate before any receiver is registered. onStart and onStop use the same instance
     * to register and unregister, which they must do to match.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Null whenever no receiver is registered. onStart creates and registers one only when this is
     * null, and onStop unregisters it and sets it back to null, so a receiver is never registered
     * twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * These three flags gate the ringtone, notification and alarm entries in
     * onCreateItemContextMenu and the matching cases in onContextItemSelected.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * Gates the per-item share entry and its handler.
     */
    private boolean canShare = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item stays in the options menu.
     */
    private boolean showShareItem = true;
    /**
     * Set only by cacheConnection's onServiceConnected and cleared in onStop or on disconnect.
     * onStart binds again only while this is false.
     */
    private boolean cacheBound;
    /**
     * Bound cache service. Download, delete, cancel and reset actions use it directly when it is
     * non-null and fall back to started-service intents or no action when it is null.
     */
    private AudioCacheService cacheService;
    // Player UI
    private SeekBar seekBar;
    /**
     * Cached control buttons, looked up on demand by onCreate and updatePlayPause.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private CacheSession cacheLoader;
    /**
     * Same lifecycle as the other receivers: created and registered in onStart, and unregistered
     * and set to null in onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The most recently started sync task. onStop cancels it, and refreshList and cacheConnection
     * replace it with a new one.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The same file name is used for saving, loading and the reload carried by download-and-play
     * intents.
     */
    private static final String playlistFilename = "Radio252634_playlist.json";
    /**
     * Written by saveListPosition together with the playback state, under this activity's own
     * getPreferences file.
     */
    private static final String CURRENT_TRACK_INDEX_KEY = "currentTrack";
    /**
     * True when the resource arrays describe a list that must be loaded or expanded through the
     * playlist manager. It is restored from saved state, and it decides whether onStop saves and
     * whether onRestart reloads.
     */
    private boolean playlistExpandable;
    // Miscellaneous activity and player state
    private static final String PLAYER_STATE_KEY = "playerState";
    /**
     * Read by refreshList to scroll back to the row that was first fully visible when the list was
     * last saved.
     */
    private static final String CURRENT_LIST_INDEX_KEY = "listIndex";
    /**
     * Returned as the analytics activity type and lower-cased into the event name.
     */
    private static final String EVENTS_CATEGORY = "Radio";
    /**
     * -1 means nothing is pending. onActivityResult resumes only when both values are set.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences at every onStart, so a changed preference applies on the next
     * start.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Initial tint colours. applyPlayerColors replaces primaryColor with a swatch or theme colour
     * and then derives secondaryColor from it.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * True only between onServiceConnected and onStop or a disconnect. playTrack checks it to
     * decide whether it must bind before it can update the UI.
     */
    private boolean serviceBound = false;
    /**
     * Set before every bindService call and cleared only in onStop. It keeps onStart from binding
     * again while a connection is still pending.
     */
    private boolean serviceBindRequested = false;
    /**
     * Set when a configuration change retains state, and cleared in onPause.
     */
    private boolean configChanging;
    // Refresh menu item
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh starts before the options menu exists, so the spinner can start once the
     * menu is created.
     */
    private boolean startProgressWhenReady;
    /**
     * Restored from saved state. onCreateOptionsMenu keeps the refresh item and its reference only
     * while this is true.
     */
    private boolean needRefresh;
    // State for track info dialog
    boolean showingTrackInfo;
    /**
     * Content view of the track info dialog, inflated once by onCreateDialog. onPrepareDialog
     * fills it, and onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description. It is restored after layout in onPrepareDialog and reset
     * to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. Non-null means a lookup is pending. It is saved with
     * the instance state and must be set before showDialog, because onPrepareDialog reads it to
     * start the lookup.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup, if any. Cancelling the progress dialog or destroying the activity
     * cancels it, and the result paths set it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written by AudioItemCallback.onError and read by isNewFailedUrl. volatile makes a write from
     * any thread visible to the next read.
     */
    volatile String lastFailedUrl;
    private boolean blinkState = false;
    /**
     * Created with the activity, so it posts to the thread the activity runs on. Result handlers
     * post dialog work here.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Last background colour from onToolbarSwatchReady, also applied to the controls layout.
     */
    private int toolbarColor;
    /**
     * Rotation of the default display when onCreate ran.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra; -1 means none. It is consumed once.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Requests that track 0 be played once both the playlist and the service are ready.
     * refreshList and onServiceConnected consume it, and onCreate clears it.
     */
    private boolean autoPlayPending;

    // Dialog IDs
    private static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Managed dialog ids for showDialog, onCreateDialog, onPrepareDialog and removeDialog. 2 is
     * the info dialog and 3 is the progress dialog shown while the lookup runs.
     */
    private static final int GET_TRACK_INFO_DIALOG_ID = 3;

    // Request code of the write-settings screen
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Builds the event name from the category in lower case. For example, "Radio" gives
     * "radio_event".
     */
    private static String getAnalyticsEventName() {
        return EVENTS_CATEGORY.toLowerCase() + "_event";
    }

    /**
     * The shuffle mode is resolved in a fixed order: the stored PLAYLIST_MODE preference, then the
     * activity's list, then the service's list, and SEQUENTIAL when none of them exists.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        // valueOf throws IllegalArgumentException for a stored name that isn't a ShuffleMode
        // constant, so the preference may only ever hold names written by setShuffleMode.
        Playlist.ShuffleMode playlistOrder = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (playlistOrder == null) {
            // The playlist's mode is returned directly here, so a missing preference never leaves
            // playlistOrder null on this path.
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            } else {
                playlistOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistOrder;
    }

    /**
     * Applies the mode to the activity's list and the service's list, then stores the enum name
     * under PLAYLIST_MODE; commit writes synchronously. A null or empty message means no toast, as
     * with the menu items.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
        if (playlist != null) {
            // After onServiceConnected adopts the service's list, this and servicePlaylist are the
            // same object, and both assignments write the same field.
            playlist.shuffleMode = shuffle;
        }
        Playlist servicePlaylist = null;
        // Get the service's playlist
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // Update the service
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffle;
        // Save the change to preferences
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }
        // Display a message if appropriate
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Works like setShuffleMode, for repeat mode. The service is updated through setRepeatMode,
     * and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        // Update the service's playlist
        if (audioService != null)
            audioService.setRepeatMode(repeat);
        // Update the UI's playlist
        if (playlist != null)
            playlist.repeatMode = repeat;
        // Save the change to preferences
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        // Display a message if appropriate
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast is reused, so rapid messages replace the text on screen instead of queueing one
     * after another. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // The toast is created once with empty text. Each call then sets the new text and
                // shows it again, so a later message replaces an earlier one.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means there is no swatch, so the theme's toolbar primary colour is used. When that
     * attribute can't be resolved, primaryColor keeps its previous value. SRC_IN tints each icon
     * in that colour while keeping its shape.
     */
    private void applyPlayerColors(int swatchColor) {
        if (swatchColor == -1) {
            // No swatch color was given; use the color from the theme.
            int resid = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (resid != 0) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resid));
                primaryColor = swatchColor;
            }
        } else {
            primaryColor = swatchColor;
        }
        secondaryColor = primaryColor;
        // The theme is resolved again so that the accent is derived from the final primaryColor,
        // whether that came from a swatch or from the theme.
        int resid = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (resid != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resid), primaryColor);
        }
        // Play, pause and stop icons and the title and time texts all take primaryColor. Views
        // missing from the layout are skipped one by one.
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(primaryColor);
        TextView timeView = (TextView)this.findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(primaryColor);
        ImageView stopView = (ImageView)this.findViewById(R.id.stop);
        if (stopView != null)
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * statusText is kept even when the view can't be found, because it is saved with the instance
     * state and compared against the no_track text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        // Looked up on demand because onStop and playTrack clear the cached reference.
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Caches the time view on first use, as setTrackTitle does. Only the text changes here; the
     * blinker and the state broadcasts control the view's visibility.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * The playlist object reaches the manager through its static slot, not through the intent, so
     * setCurrentPlaylist must run before startService.
     */
    private void savePlaylist() {
        // The SAVE action is addressed explicitly to Radio252634_PlaylistManager. Its FILENAME
        // extra names the same file that loading and expanding use, so a saved list is the one the
        // next load finds.
        Intent saveIntent = new Intent("com.dorvavia.Disco.Radio.Radio252634.PlaylistManager.action.SAVE", null, this, Radio252634_PlaylistManager.class);
        saveIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", playlistFilename);
        Radio252634_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * playlistAge is the maximum age, in milliseconds, that the manager accepts for the saved
     * file.
     */
    private void loadPlaylist(long playlistAge) {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. The second
        // one makes PlaylistManagerReceiver start an expansion, so a missing or expired file still
        // ends in a filled list.
        Intent loadIntent = new Intent("com.dorvavia.Disco.Radio.Radio252634.PlaylistManager.action.LOAD", null, this, Radio252634_PlaylistManager.class);
        loadIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", playlistFilename);
        loadIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", playlistAge);
        startService(loadIntent);
    }

    /**
     * Hands the manager a playlist built without resources, carrying the storage key, modes and
     * owner. It then asks the manager to fill it from the four resource arrays and save
     * afterwards. Completion arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void refreshPlaylist() {
        // The application context only supplies the package for the explicit component. Like the
        // other manager requests, this one is handled through startService.
        Intent expandIntent = new Intent("com.dorvavia.Disco.Radio.Radio252634.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio252634_PlaylistManager.class);
        // Set the playlist and other state in the playlist manager
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // Name, source, modes and id mirror those onCreate uses when it builds the list from
        // resources, so both ways of building yield the same playlist description.
        playlistExpander.name = "Radio252634/radio_playlist_404187_432666_252634";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        // The stored shuffle preference wins over the old list's mode, through getPlaylistOrder.
        playlistExpander.shuffleMode = getPlaylistOrder();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = this.getClass().getName();
        // The unexpanded list is placed in the manager's static slot before the EXPAND request is
        // sent. The manager fills that list rather than one carried in the intent.
        Radio252634_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        // Reload it from arrays and filename
        expandIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252634_track_files);
        expandIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252634_track_titles);
        expandIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252634_track_descriptions);
        expandIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252634_track_types);
        expandIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", playlistFilename);
        // With SAVE_AFTER_EXPANDING the expanded list is written to playlistFilename. That is why
        // the PLAYLIST_EXPANDED handler doesn't call savePlaylist itself.
        expandIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Put the refresh action item in a spinning state
        updateRefreshAction();
    }

    /**
     * Only the three RingtoneManager types have labels. Any other value throws
     * IllegalArgumentException, which also aborts the error message that was being built.
     */
    private String getSoundTypeLabel(int soundType) {
        int resId;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * Before API 23 there is no runtime switch for writing system settings, so true is returned.
     */
    private boolean canWriteSystemSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, index valid, not a
     * live stream, and a phone radio for ringtones. Each failure shows a toast and stops. Only
     * when all checks pass is SetRingtoneService started with the item, folder and type.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Show an error message if the selected track cannot be found
            if (playlist != null) {
                AudioItem selectedItem = null;
                // An invalid index leaves selectedItem null, which leads to the could-not-get-item
                // toast after this block.
                if (playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.getItem(trackIndex);
                }
                if (selectedItem != null) {
                    // Check for a live stream
                    if (selectedItem.type.isLiveStream()) {
                        // The sound label is formatted into the message. For example, TYPE_ALARM
                        // puts the alarm_sound text into unable_to_set_live_stream.
                        String errorMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType));
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone needs a phone radio
                    if (!hasCellularRadio() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Set the ringtone
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            // Show an error if there is no playlist
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // Show an error if external storage is not mounted
        String errorMessage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType));
        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * Stores the sound type (1 ringtone, 2 notification, 3 alarm) and the track so they survive
     * the asynchronous permission prompt. The same number is used as the permission request code,
     * so the cases in onRequestPermissionsResult must stay in step with the switch below. The
     * pending pair is cleared on every path that finishes or declines.
     */
    private void setAsSoundAfterPermission(int requestCode, int trackIndex) {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = trackIndex;
        // Check for the external storage permission
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // If we can explain why we need the permission to the user, display a message and wait for a response
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending pair stays set here so onRequestPermissionsResult
                                // can finish the job with it.
                                ActivityCompat.requestPermissions(Radio252634.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                // The dialog returns at once and the choice arrives later in the listeners. That
                // is why the pending pair is stored at the top of this method and not after the
                // dialog.
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // The user cannot be prompted or has already denied the request; request the needed permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            return;
        }
        // Set the sound
        switch (requestCode) {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returns false only when the phone type is PHONE_TYPE_NONE. A missing telephony service
     * counts as having a radio.
     */
    private boolean hasCellularRadio() {
        boolean hasCellular = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasCellular = true;
        }
        return hasCellular;
    }

    /**
     * Spins the refresh item if the menu exists. Otherwise it remembers to do so when
     * onCreateOptionsMenu runs.
     */
    private void updateRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops a pending start, so a spinner requested before the menu existed doesn't start
     * after the work has finished.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Updates the seek bar and time once, then reschedules itself 1000 ms later while the service
     * is still playing. The loop ends by itself once playback stops. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Nothing is updated until the service is bound. A run posted before onStop is removed
            // there from both views.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        // -1 is passed straight to the seek bar; ProgressBar clamps it to its
                        // minimum, so the bar shows the start while the text reads 0:00.
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Reposting on the seek bar means that onStop's removeCallbacks on that
                        // view cancels the pending run.
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    // Update again if it's playing
                    if (audioService.isPlaying()) {
                        // Without a seek bar the loop runs on the time view instead. onStop
                        // removes the runnable from both views because either one may hold it.
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Called when the user tapped or selected the specified item.
     *
     * @param index The index in the adapter.
     */
    @Override
    public void onItemClick(int index) {
        // Negative indices, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) {
            // No more work to do
            return;
        }
        // Play the item at this index
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Displays a confirmation dialog and passes the specified listeners to its buttons.
     *
     * @param message          The text to display in the dialog.
     * @param listener         The listener to pass to the buttons.
     * @param cancelListener   The listener called when the dialog is cancelled.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by BUTTON_POSITIVE or
        // BUTTON_NEGATIVE. Back and outside taps go to cancelListener instead, so callers must
        // clear their pending state in both places.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Adds playlist context menu items for the specified adapter position.
     *
     * @param menu     The menu to modify.
     * @param position The position in the adapter.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id names the action and the item id carries the adapter position;
        // onContextItemSelected decodes both. Group 6 is track info, 1 to 3 are the sound types
        // matching the request codes, and 4 is share. A position outside the playlist adds
        // nothing.
        if (playlist != null && playlist.isValidIndex(position)) {
            // A null item keeps the generic header and leaves out the track info entry. The sound
            // and share entries can still be added for that position.
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the flag and a phone radio, the same radio test that
            // setAsSound applies again when the entry is chosen.
            if (canSetRingtone && hasCellularRadio()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * This file holds shuffle and repeat mode. The list position goes to getPreferences instead,
     * which is private to this activity class.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.dorvavia.Disco.Radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * true shows the pause button and hides play, but only while this activity's list is active.
     * In every other case play is shown.
     */
    private void updatePlayPause(boolean showPlay) {
        if (showPlay && isPlaylistActive()) {
            if (playButton == null) {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False until the service is bound, and whenever the service holds a list that doesn't match
     * this one.
     */
    private boolean isPlaylistActive() {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            return playlist.isSamePlaylist(servicePlaylist);
        }
        return false;
    }

    /**
     * True for a non-null URL that differs from lastFailedUrl. A null URL is never treated as new.
     */
    private boolean isNewFailedUrl(String url) {
        return (url != null && url.equals(lastFailedUrl) == false);
    }

    /**
     * Used when system settings can't be written yet. It asks the user first, then opens the
     * per-app write-settings screen. The pending pair is kept for onActivityResult and cleared on
     * decline or cancel.
     */
    private void requestWriteSettingsThenSet(int requestCode, int trackIndex) {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // ACTION_MANAGE_WRITE_SETTINGS opens the screen where the user grants
                        // permission to change system settings. When it returns, onActivityResult
                        // asks canWriteSystemSettings again rather than trusting the result code.
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI limits the settings screen to this app's entry.
                        writeSettingsIntent.setData(Uri.parse("package:com.dorvavia.Disco.Radio"));
                        startActivityForResult(writeSettingsIntent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Builds the share text for an item. With a title: the title, then album, artist and year in
     * parentheses joined by commas, then the URL. For example, title "Song", album "Live", year
     * "1999" and url "s.mp3" give "Song (Live, 1999) s.mp3". With no title, the URL alone is used.
     * The result is then wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                text = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Each part is added only when non-empty, with ", " between parts. For example,
                // artist "Band" and year "2001" without an album give "Song (Band, 2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear)
                            text += ", " + year;
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear)
                            text += ", " + year;
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // The URL is appended only when hasShareableUri allows it. The no-title branch
                // below uses the URL without that check.
                if (item.hasShareableUri()) {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        // Every result, including the empty case, goes through the listening_to format string.
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Starts playback of the item at index in this activity's playlist. The playlist's current
     * index is moved even when nothing can be played.
     */
    private void playTrack(int index) {
        // The index moves before anything else. A later press of the play button therefore sends
        // this index even when no intent goes out now.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        AudioItem item = null;
        // The adapter's item decides whether playback starts. refreshList and onServiceConnected
        // hand the adapter the same playlist object that this activity holds.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        // Nothing is sent without an adapter item and a bound service. The list is handed to the
        // service before the play intent, so the index in the intent refers to this list.
        if (item != null && audioService != null) {
            // Update the service with the current playlist and mode
            audioService.setPlaylist(playlist);
            // Every hand-off to the service in this class sets playerType to 3, the same value
            // onStart sends as PLAYER_TYPE.
            audioService.playerType = 3;
            audioService.setAutoPlayOnLoad(false);
            // Start playback
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", index);
            // The service is started as well as bound, so playback outlives the unbind in onStop.
            startService(intent);
            // Clearing the cached view makes updatePlayerUi read the title from the service again,
            // since it only does that while trackTitleView is null.
            trackTitleView = null;
            // Bind to the service if not bound yet
            if (!serviceBound) {
                // The UI update is left to onServiceConnected, which calls updatePlayerUi once the
                // binding completes.
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // Already bound, so the new title, the time and the play or pause state are refreshed
            // right away.
            updatePlayerUi();
        }
    }

    /**
     * Passes a newly loaded playlist to the audio service, keeping the service's current track.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing before the service is bound or when no list arrived.
        if (audioService != null && newPlaylist != null) {
            // A service with no list skips the index matching and only receives newPlaylist below.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // The current index is only worked out again when the service's list is not
                // identical to the activity's current list. An identical list keeps whatever index
                // newPlaylist already carries.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A different playlist is playing; leave it alone
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept while it still points at the track the
                    // service is on. Otherwise the current item is looked up in newPlaylist, first
                    // as an item and then by its URL, and -1 means it isn't there.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()) == false) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that newPlaylist doesn't contain, including -1, leaves
                    // newPlaylist's current index as it was.
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                // The playback state is copied so the new list reports the same play or pause
                // state as the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Whenever this line is reached the service ends up holding newPlaylist, even when the
            // old track couldn't be found in it.
            audioService.setPlaylist(newPlaylist);
            // Set with every list hand-off, as in playTrack and onServiceConnected.
            audioService.playerType = 3;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio252634_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENTS_CATEGORY;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // onCreate uses R.id.recycler from this layout without a null check, so audio_main must
        // contain it, together with the music_controls stub.
        setContentView(R.layout.audio_main);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Create the activity
        super.onCreate(savedInstanceState);
        // Save a reference to the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Set up actionbar title
        setToolbarTitle(R.string.Radio252634_activity_title);
        // Set up media control buttons
        ViewStub controlsViewStub = (ViewStub)findViewById(R.id.music_controls);
        // The player controls come from a ViewStub inflated with radio_controls. The play, pause
        // and stop lookups below only succeed once this has run.
        if (controlsViewStub != null) {
            controlsViewStub.setLayoutResource(R.layout.radio_controls);
            // Must set an inflated id different from the view stub, or the view stub
            // is removed from the hierarchy instead of the inflated layout being added!
            controlsViewStub.setInflatedId(-1);
            View controlsView = controlsViewStub.inflate();
            // If inflation yields no view, the stub is hidden so the controls take no space.
            if (controlsView == null) {
                controlsViewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        // All three buttons route to onClick, which switches on the view id. A missing button
        // simply gets no listener.
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        // Set up the track list
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The recycler's own size doesn't depend on its contents, so adapter changes such as the
        // redraws after state broadcasts don't force it to lay itself out again.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Get the selected station index
        if (stationIndex == -1) {
            // The default station is chosen only while the index is still -1, that is on the first
            // onCreate of this instance.
            stationIndex = StationNames.getDefaultIndex(this);
        }
        // Restore saved state
        boolean needLoad = false;
        // Restores what onSaveInstanceState wrote; the keys must match on both sides.
        if (savedInstanceState != null) {
            // Restore player state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Notes a track-info lookup that was running when the activity was torn down.
            needLoad = (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once, before any service broadcast arrives, and
            // setTrackTitle also caches the view.
            if (statusText != null)
                setTrackTitle(statusText);
            // Restore action filter state
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            // Other restored state
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Get arguments
        Intent intent = getIntent();
        // Extras are read only on a fresh start, so a recreated activity doesn't autoplay again.
        if (intent != null && savedInstanceState == null) {
            // -1 means no autoplay. A valid index starts that track once the service and playlist
            // are both ready.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // Set up the playlist rows
        if (Radio252634_PlaylistManager.isLoadingOrExpanding(this)) {
            // Restore the original state after a rotation
            if (savedInstanceState == null) {
                // With a load already running, no second one is started; the result arrives
                // through the receiver registered in onStart. Expandability is only worked out
                // again on a fresh start, since a restored state already carries it.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio252634_track_types, R.array.Radio252634_track_files);
                // needRefresh decides in onCreateOptionsMenu whether the refresh item stays. It
                // goes with expandability here because only an expandable list can be refreshed.
                needRefresh = playlistExpandable;
            }
            // Put the expand action in a spinning state if it's running
            if (Radio252634_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        } else {
            // A playlist that can be expanded is loaded from its saved file. Otherwise it is built
            // straight from the resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio252634_track_types, R.array.Radio252634_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Load/restore the playlist
                boolean expired = (!(showingTrackInfo || needLoad));
                // One day is 24 × 60 × 60 × 1000 = 86,400,000 ms. That limit is used unless track
                // info was showing or being fetched, in which case 0 is passed.
                loadPlaylist(expired ? (24 * 60 * 60 * 1000) : 0);
            } else {
                // Create the playlist
                Radio252634 context = this;
                // The list is built synchronously from the four resource arrays, with the same
                // name, source, modes and id that refreshPlaylist uses.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(context);
                playlistExpander.name = "Radio252634/radio_playlist_404187_432666_252634";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(context, R.array.Radio252634_track_files, R.array.Radio252634_track_titles, R.array.Radio252634_track_descriptions, R.array.Radio252634_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistOrder();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = this.getClass().getName();
                // The list exists at this point, so refreshList can create the adapter and restore
                // the scroll position right away. Autoplay may still wait for the service
                // connection.
                playlist = resourceExpander.build();
                // Update the list
                refreshList();
            }
        }
        // Set volume control stream to the music audio stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Ad views
        LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this call with the same layout when ads become available later.
        AdManager.loadContentAd(this, contentAdLayout);
        // Get the original window rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Recorded at creation; stays -1 when no display is available.
            displayRotation = display.getRotation();
        }
        // -1 means there is no swatch yet, so the theme's toolbar colour is used.
        applyPlayerColors(-1);
    }

    /**
     * Managed dialogs are built here once per id and reused until removeDialog is called. Their
     * content is filled in onPrepareDialog on every show. That is why the track-info lookup starts
     * in onPrepareDialog, and why each result path removes the progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // trackInfoView is kept in a field so onPrepareDialog can fill it on every show
                // and onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cleared so onSaveInstanceState no longer records the dialog as
                                // open.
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
            case GET_TRACK_INFO_DIALOG_ID: {
                // The progress dialog has no buttons. Cancelling comes from back, which calls the
                // cancel listener below and stops the lookup.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only matters while a lookup runs. Removing the dialog makes
                        // the next showDialog build and prepare a new one, which starts a new
                        // lookup.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // Dismiss the dialog
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                // Like the info dialog, this instance is reused until removeDialog. Every lookup
                // result removes it, so each new showDialog prepares it again.
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Called when a previous activity is finishing and this activity is being restarted. Used here to refresh the
     * playlist.
     */
    @Override
    protected void onRestart() {
        // Restart the activity
        super.onRestart();
        // Try to refresh the on-demand playlist
        if (playlistExpandable) {
            AdManager.refresh();
            // Check for saved or expanded playlists
            PlaylistStatus status = Radio252634_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // A new expansion replaces the list and spins the refresh item until
                // PLAYLIST_EXPANDED or ERROR arrives.
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // After one day, the saved playlist will expire
                long maxAgeInMilliseconds = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeInMilliseconds);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // Resume the activity
        super.onResume();
    }

    /**
     * Called when a configuration change occurs, for example when the screen is rotated.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Remember that a configuration change is in progress
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called to retrieve per-instance state from an activity before being killed so that the state can be restored in
     * onCreate().
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Save the track info state
        if (trackInfoItem != null) {
            // Only a pending lookup is written. Without one the key is absent, onCreate reads
            // null, and needLoad stays false.
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // Every key written here is read back in onCreate; renaming it on one side loses that
        // value.
        savedInstanceState.putString("LastBad7Html", lastFailedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                // Save the scroll position
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // The scroll offset is only recorded while the dialog is on screen. Otherwise
                    // the restore falls back to 0.
                    int scrollY = scrollView.getScrollY();
                    trackInfoScrollY = scrollY;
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Starts the activity.
     */
    @Override
    protected void onStart() {
        // Start the activity
        super.onStart();
        // Re-read on every start, so a preference changed while the activity was stopped takes
        // effect here.
        playerMode = PodcastPreferences.getPlayerType(this);
        // Start and/or bind to the audio service
        if (!serviceBound && !serviceBindRequested) {
            // serviceBindRequested blocks a second bind while the first connection is still
            // pending. onStop resets both flags.
            serviceBindRequested = true;
            // Binding with BIND_AUTO_CREATE creates the service if needed. The START action and
            // the PLAYER_TYPE extra travel with the bind intent, not through onStartCommand.
            Intent startIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the audio cache service, which the cache connection then syncs
        if (!cacheBound) {
            // cacheConnection's callback sets cacheBound and starts the first CacheSyncTask once
            // the binding completes.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Create the local receivers
        if (audioReceiver == null) {
            // Set up an intent filter for the audio service
            IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED");
            // The audio receiver hears state, title, position, track and error broadcasts, but it
            // acts only while isPlaylistActive is true.
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Create and register the receiver
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        // Register the ringtone-setting receiver
        if (ringtoneReceiver == null) {
            // Set up an intent filter for the ringtone service
            IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET");
            // SetRingtoneService replies on this filter with RINGTONE_SET or ERROR.
            filter.addAction("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Create and register the receiver
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Register the playlist manager receiver
        if (playlistReceiver == null) {
            // Set up an intent filter for the playlist manager
            IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.Radio252634.PlaylistManager.broadcast.PLAYLIST_LOADED");
            // All five manager replies come to PlaylistManagerReceiver. SAVED is among them,
            // though the receiver does nothing for it.
            filter.addAction("com.dorvavia.Disco.Radio.Radio252634.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio252634.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio252634.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio252634.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Create and register the receiver
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Does nothing until the service connection delivers audioService.
        updatePlayerUi();
    }

    /**
     * Stops the activity.
     */
    @Override
    protected void onStop() {
        // Teardown runs in this order: save the list, cancel syncing, unbind both services,
        // unregister the receivers, then stop the UI timers and clear the cached views.
        super.onStop();
        // Save the playlist
        if (playlistExpandable && Radio252634_PlaylistManager.isSavingOrExpanding(this) == false) {
            // Skipped while a save is already running, so two saves don't overlap.
            savePlaylist();
        }
        // Cancel the cache synchronization task
        if (cacheSyncTask != null) {
            // cancel(true) makes the loop in doInBackground stop at its next isCancelled check.
            // AsyncTask then calls onCancelled instead of onPostExecute, so no redraw happens.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind the audio service
        if (serviceBound) {
            // Both flags are reset so the next onStart binds again.
            unbindService(audioConnection);
            // audioService keeps its reference after unbinding. The UI paths stay quiet anyway
            // because the receivers are unregistered below.
            serviceBound = false;
            serviceBindRequested = false;
        }
        // Unbind the audio cache service
        if (cacheBound) {
            // Clearing cacheBound lets the next onStart bind again. cacheService itself is only
            // replaced by the next connection.
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Unregister the receivers
        if (audioReceiver != null) {
            // Unregistering in onStop mirrors the registration in onStart, so no broadcast reaches
            // a stopped activity.
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Stop blinking and the progress updates; onServiceConnected starts them again
        if (blinker != null)
            blinker.stop();
        // progressUpdater may be queued on either view, depending on whether a seek bar existed
        // when it was posted, so both are cleared.
        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(progressUpdater);
        if (seekBar != null)
            seekBar.removeCallbacks(progressUpdater);
        // Reset UI state
        trackTitleView = null;
        // Cached views are dropped; the setters look them up again when needed.
        seekBar = null;
        // Reset action bar state
        stopRefreshSpinner();
    }

    @Override
    protected void onPause() {
        // Saved on every pause, including before a rotation, so refreshList in the new instance
        // can scroll back to the same row.
        super.onPause();
        // Save the current list position
        saveListPosition();
        // Unset the configChanging flag
        configChanging = false;
    }

    /**
     * Event that is received before the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        // Stop any background tasks
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Clearing the item here doesn't affect the copy that onSaveInstanceState wrote.
        trackInfoItem = null;
        // Remove the reference to the audio service
        audioService = null;
        // Destroy the activity
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means no background colour was found, and the controls keep their current background.
        // The foreground is passed on, where -1 also means the theme colour is used.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyPlayerColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Prepares dialogs before they are displayed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Handle the standard preparation tasks
        super.onPrepareDialog(id, dialog);
        // Prepare the specific dialog
        if (id == TRACK_INFO_DIALOG_ID) {
            // Fields are filled only while showingTrackInfo is set. Each of the five sections
            // below shows its heading, line and text when its string is non-empty, and hides all
            // three when the string is null or empty.
            if (showingTrackInfo && trackInfoView != null) {
                // Set the track title
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                // A missing or empty title is shown as track_has_no_title, so the title line is
                // never blank.
                if (titleTextView != null) {
                    String title = trackInfoTitle;
                    if (title == null || title.length() <= 0)
                        title = getString(R.string.track_has_no_title);
                    titleTextView.setText(title);
                }
                // Show/hide fields
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistView != null)
                        artistView.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }
                // Do the same for album
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumView != null)
                        albumView.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.GONE);
                    if (albumView != null)
                        albumView.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }
                // And then for year
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearView != null)
                        yearView.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.GONE);
                    if (yearView != null)
                        yearView.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }
                // And shoutcast
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastView != null)
                        shoutcastView.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastView != null)
                        shoutcastView.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }
                // And description
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionView != null)
                        descriptionView.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // Scroll to the saved position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog is laid out; before
                            // layout there is no content height to scroll into. The saved offset
                            // is only restored when a description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionView != null)
                        descriptionView.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == GET_TRACK_INFO_DIALOG_ID) {
            // Start getting the track info in the background
            final AudioItem item = this.trackInfoItem;
            // This runs each time the progress dialog is shown. Every path below ends with the
            // progress dialog removed, through showTrackInfo, the named callbacks or runnables.
            if (item != null) {
                // A stream whose URL equals lastFailedUrl isn't queried again and gets the basic
                // info instead. A null URL also counts as not new.
                if (item.type.isLiveStream()) {
                    // Skip a URL that failed before
                    if (isNewFailedUrl(item.uri)) {
                        // trackInfoItem stays set while the task runs, so an instance save during
                        // the lookup records it as pending.
                        this.trackInfoItem = item;
                        AudioItemCallback callback = new AudioItemCallback(this, item);
                        // Create the task
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                // Files and assets report artist, album and year through TrackInfoCallback, while
                // streams use AudioItemCallback and showTrackInfo.
                this.trackInfoItem = item;
                TrackInfoCallback callback = new TrackInfoCallback(this, item);
                // Bundled assets are opened through a file descriptor, with the playlist's audio
                // folder prefixed when it is set. For example, folder "audio" and url "a.mp3" open
                // "audio/a.mp3".
                if (item.isAsset()) {
                    // Create the task
                    MetadataLoader metadataLoader = new MetadataLoader(callback);
                    trackInfoTask = metadataLoader;
                    try {
                        String filename = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            filename = folder + "/" + filename;
                        }
                        // openFd throws IOException when the asset is missing or stored
                        // compressed, and the catch below then falls back to the basic info.
                        AssetFileDescriptor fd = getAssets().openFd(filename);
                        metadataLoader.execute(fd);
                        return;
                    } catch (IOException ex) {
                        // On failure the task and item are cleared first, so a save doesn't record
                        // a lookup that never started.
                        ex.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (uiHandler != null) {
                            // Show the basic track info instead
                            uiHandler.post(new ShowTrackInfoTask(this, item));
                        }
                        return;
                    }
                }
                // Create the task
                FileInfoTask fileInfoTask = new FileInfoTask(callback);
                trackInfoTask = fileInfoTask;
                // Anything that isn't an asset or a stream is looked up by its URI string, and the
                // result also reaches TrackInfoCallback.
                fileInfoTask.execute(item.uri);
                return;
            }
            // No item, so close the progress dialog and say so
            if (uiHandler != null) {
                // With no item to look up, the progress dialog is removed on a later turn of the
                // message loop rather than during its own preparation.
                uiHandler.post(new UnableToGetTrackInfoTask(this));
            }
        }
    }

    /**
     * Save the current position in the list.
     */
    private void saveListPosition() {
        // Stores the first fully visible row in this activity's own preferences, using 0 when
        // there is none (NO_POSITION is -1). When a playlist exists, it also stores the playback
        // state name and current index. commit writes synchronously, before onPause returns.
        if (layoutManager != null) {
            // Save the current position in the list
            int currentTrack = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentTrack == RecyclerView.NO_POSITION) {
                currentTrack = 0;
            }
            SharedPreferences prefsBackup = getPreferences(Context.MODE_PRIVATE);
            if (prefsBackup != null) {
                SharedPreferences.Editor currentListIndex = prefsBackup.edit();
                if (currentListIndex != null) {
                    currentListIndex.putInt(CURRENT_LIST_INDEX_KEY, currentTrack);
                    if (playlist != null) {
                        // playbackState.name() requires the playlist to have a non-null
                        // playbackState. It is stored beside the index so both describe the same
                        // moment.
                        currentListIndex.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        currentListIndex.putInt(CURRENT_TRACK_INDEX_KEY, playlist.getCurrentIndex());
                    }
                    currentListIndex.commit();
                }
            }
        }
    }

    /**
     * Create or update the list adapter from the playlist.
     */
    private void refreshList() {
        // Nothing happens before onCreate has set up the recycler view.
        if (recyclerView == null) {
            return;
        }
        // Create a list adapter and assign it to the list view
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once; later calls hand the existing adapter the new playlist.
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio252634);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // Sync the entries' cache states with the cache service, when it is there
        if (cacheService != null) {
            // A sync runs after every list change while the cache service is bound, so rows show
            // current download states. It redraws only when an entry changed.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
        // Restore the last list position
        // Use preferences with getPreferences() so the list index will be different
        // based on the last activity in the "back stack"
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // With no saved position the list scrolls to row 0.
            int currentPosition = preferences.getInt(CURRENT_LIST_INDEX_KEY, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(currentPosition);
        }
        // Start playback if the autoplay flag is set
        if (playlist != null && audioService != null) {
            Playlist servicePlaylist;
            boolean listsMatch;
            // Autoplay needs both the playlist and the bound service. If either is missing, the
            // request stays for onServiceConnected.
            if (autoPlayTrackIndex >= 0) {
                servicePlaylist = audioService.getPlaylist();
                listsMatch = playlist.isSamePlaylist(servicePlaylist);
                // Playback starts only when the service is active, or is paused on some other
                // list. A service paused on this same list is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !listsMatch)) {
                    playTrack(autoPlayTrackIndex);
                }
                // Autoplay is one-shot: the index is dropped after one attempt, whether or not
                // playback started.
                autoPlayTrackIndex = -1;
            } else {
                // Without an explicit index, track 0 plays only when autoPlayPending is set. The
                // return keeps the flag untouched when nothing was requested.
                if (!autoPlayPending) {
                    return;
                }
                servicePlaylist = audioService.getPlaylist();
                listsMatch = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !listsMatch)) {
                    // Same rule as for an explicit index: a service paused on this list keeps its
                    // pause.
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Refreshes title, time and play/pause from the service, but only while the service is playing
     * this activity's list. Before the service connects it does nothing.
     */
    private void updatePlayerUi() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                // Update UI for track information
                if (trackTitleView == null) {
                    // The title is read only while the view isn't cached yet. setTrackTitle caches
                    // the view, so later calls keep the existing text.
                    String trackTitle = audioService.getNowPlayingText();
                    setTrackTitle(trackTitle);
                }
                // Update the time
                int time = audioService.getCurrentPosition();
                String timeText = (time != -1) ? TimeFormatter.format(time) : "0:00";
                setTimeText(timeText);
                // Starts the once-a-second progress loop. progressUpdater reposts itself only
                // while playback continues.
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null)
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPause(audioService.isPlaying());
        }
    }

    /**
     * Called only once when the options menu is created.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Create the menu
        MenuInflater inflater = getMenuInflater();
        // Inflate from XML resources
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When kept, the share item is always shown as an action with the share icon. Otherwise it
        // is removed from the menu.
        if (showShareItem) {
            // Set up the share option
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
        // Remove the refresh menu item if it should not be shown
        if (needRefresh) {
            // Save a reference to the menu item
            MenuItem refreshItem = menu.findItem(R.id.refresh);
            // The reference lets updateRefreshAction and stopRefreshSpinner drive the spinner. A
            // refresh started before the menu existed starts spinning here through
            // startProgressWhenReady.
            refreshMenuItem = refreshItem;
            // Put it in a spinning state if a refresh is pending
            if (startProgressWhenReady)
                updateRefreshAction();
        } else {
            // Without the item, the spinner helpers only track startProgressWhenReady.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Create the menu
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called after the ad API uses a delayed method to load and display ads.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad goes into the same layout that onCreate used.
        LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * Called when the write-settings screen returns.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The settings screen's result code isn't used; canWriteSystemSettings is asked again
        // instead. When writing is allowed and a track is still pending, the flow continues with
        // the storage permission check.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSystemSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                    setAsSoundAfterPermission(pendingRingtoneType, pendingTrackIndex);
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        // super runs for every request code, this one included.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Called when the user responds to a permission request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from setAsSoundAfterPermission and select the sound type.
        // grantResults can be empty when the request is interrupted, and that counts as a denial.
        switch (requestCode) {
            // The stored pendingTrackIndex is used because the system callback carries only the
            // request code, which holds the sound type.
            case 1: {
                // Set the ringtone if the permission was granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                // Set the notification sound if the permission was granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                // Set the alarm sound if the permission was granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                // Other request codes belong to the superclass, and the pending pair is still
                // cleared afterwards.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared whatever the outcome, so a later result can't reuse a stale track.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The menu item listener.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                // This item only shows the no_current_track toast and doesn't scroll the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved first so refreshList can scroll back to the same place
            // after the expanded playlist arrives.
            case R.id.refresh:
                // Refresh the on-demand playlist
                saveListPosition();
                refreshPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat items are handled only when a playlist exists. Otherwise handled
                // stays false and the superclass gets the item.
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
                // Show a sharing dialog for the current track
                String currentTitle = "";
                // Share text is chosen in this order: the service's title, unless it is the
                // no_track text, plus the current item's URL; then the playlist's current item;
                // then the station name. The service branch is used whenever the service has a
                // track, whichever list it is playing.
                if (audioService != null && audioService.hasTrack()) {
                    // Get the now-playing text from the track title
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && nowPlayingText.equals(getString(R.string.no_track)) == false)
                        currentTitle = getString(R.string.listening_to, nowPlayingText);
                    // Append the URL of the current item
                    AudioItem selectedItem = audioService.getCurrentItem();
                    if (selectedItem != null && selectedItem.hasShareableUri()) {
                        if (currentTitle.length() > 0)
                            currentTitle += " ";
                        currentTitle += selectedItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Get the track info text from the current item
                    AudioItem selectedItem = playlist.getCurrentItem();
                    // buildNowPlayingText already wraps its text in listening_to, so no second
                    // wrap happens here.
                    currentTitle = buildNowPlayingText(selectedItem);
                }
                // Replace the title with the default text if necessary
                if (currentTitle.length() == 0) {
                    String stationName = StationNames.getName(this, stationIndex);
                    String listeningToText = getString(R.string.listening_to, stationName);
                    currentTitle = listeningToText;
                }
                // A plain-text ACTION_SEND started without a chooser, so the system resolves a
                // share target directly.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, currentTitle);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // The shuffle cases leave handled false, so the item is also passed to the
                // superclass and its result is returned.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                // The stop item sends the service's stop action whichever list the service is
                // playing.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        // Send the event to the superclass if necessary
        if (!handled)
        {
            // The superclass's answer is returned as it is.
            boolean superHandled = super.onOptionsItemSelected(item);
            if (superHandled)
                return true;
            else
                return false;
        }
        return true;
    }

    /**
     * The context menu listener; handles long clicks on list items.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the adapter position set in addContextMenuItems. A value of -1 belongs to
        // menus not built there.
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // Handle menu item
        int groupId = item.getGroupId();
        switch (groupId) {
            case 6: {
                // Show a dialog with the track info
                if (playlist != null) {
                    // The item comes from the playlist by position, the same index the menu stored
                    // as the item id.
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Get the track info in a background thread
                        trackInfoItem = audioItem;
                        // trackInfoItem must be set before showDialog, because onPrepareDialog
                        // reads it to start the lookup.
                        showDialog(GET_TRACK_INFO_DIALOG_ID);
                    }
                }
                // true is returned whether or not a dialog was shown, so the menu selection is
                // always consumed here.
                return true;
            }
            // Sound actions go straight to the storage permission check when system settings are
            // writable, and through the write-settings screen first when they aren't.
            case 1:
                // With the flag off the item is consumed without any action.
                if (canSetRingtone) {
                    if (canWriteSystemSettings()) {
                        setAsSoundAfterPermission(1, position);
                    } else {
                        requestWriteSettingsThenSet(1, position);
                    }
                }
                return true;
            case 2:
                if (canSetNotification) {
                    if (canWriteSystemSettings()) {
                        setAsSoundAfterPermission(2, position);
                    } else {
                        requestWriteSettingsThenSet(2, position);
                    }
                }
                return true;
            case 3:
                if (canSetAlarm) {
                    if (canWriteSystemSettings()) {
                        setAsSoundAfterPermission(3, position);
                    } else {
                        requestWriteSettingsThenSet(3, position);
                    }
                }
                return true;
            case 4: {
                // Share text for one row is built by buildNowPlayingText, falling back to the
                // station name, the same text the share menu item uses for a current item.
                if (canShare) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String currentTitle = buildNowPlayingText(audioItem);
                            if (currentTitle.length() == 0) {
                                String stationName = StationNames.getName(this, stationIndex);
                                String listeningToText = getString(R.string.listening_to, stationName);
                                currentTitle = listeningToText;
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, currentTitle);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Show an error if there is no playlist
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                return true;
            }
            case 11: {
                // Download the track and play it once downloaded
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only downloadable items that aren't live streams qualify. Anything else is
                    // consumed without a message.
                    if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
                        // Two separate request codes from IdGenerator keep the play and load
                        // PendingIntents apart. PendingIntents with equal intents and the same
                        // request code would be treated as one.
                        int requestId = IdGenerator.next();
                        Playlist imPlaylist = playlist;
                        String title = audioItem.title;
                        // Make the original intent be to start playing this track
                        Intent playIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
                        if (imPlaylist != null)
                            playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_ID", imPlaylist.id);
                        // The prefix names this activity's playlist manager in the play intent.
                        playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio252634_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TITLE", title);
                        // Put the load intent in the play intent
                        Intent loadIntent = Radio252634_PlaylistManager.loadIntent(this, playlistFilename);
                        // The load request for playlistFilename travels inside the play intent as
                        // its own PendingIntent.
                        playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // Create a pending play intent
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (playPendingIntent != null) {
                            // When the cache service is bound, the download is requested directly.
                            // Otherwise the same request goes to AudioCacheService as a
                            // started-service intent with autoplay on.
                            if (cacheService != null) {
                                // The bound path passes the play PendingIntent directly, matching
                                // the AUTOPLAY_INTENT extra in the fallback below.
                                cacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent intent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", true);
                                intent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // Show an error if the pending intent could not be created
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            }
            case 12:
                // Download the selected item
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Streams and items that aren't downloadable are ignored without a message.
                    if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
                        if (cacheService != null) {
                            // enqueueDownload queues the item without playback. The fallback
                            // intent below states AUTOPLAY false explicitly.
                            cacheService.enqueueDownload(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            case 13:
                // Cancel the download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Cancelling needs the bound cache service. There is no intent fallback,
                        // so the item is consumed silently without it.
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            case 14:
            case 15:
                // Start playback
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause playback
                if (audioService != null && playlist != null) {
                    // Pause, stop and reset only touch the service when it is playing this
                    // activity's list and position is its current track.
                    boolean isCurrentTrack = isPlaylistActive() && playlist.isCurrentIndex(position);
                    if (isCurrentTrack) {
                        // Pause is sent only for the track the service is actually playing from
                        // this list.
                        audioService.playerType = 3;
                        audioService.setAutoPlayOnLoad(false);
                        Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(audioIntent);
                        return true;
                    }
                }
                return true;
            case 17:
                // Stop playback
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = isPlaylistActive() && playlist.isCurrentIndex(position);
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlayOnLoad(false);
                        Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(audioIntent);
                        return true;
                    }
                }
                return true;
            case 18: {
                // Reset the playback position
                boolean handled = false;
                // The current track has its playback reset and its cache progress set to zero. Any
                // other track only has its cache progress set to zero, and only when the cache
                // service is bound. The list is redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = isPlaylistActive() && playlist.isCurrentIndex(position);
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlayOnLoad(false);
                        audioService.replay();
                        if (cacheService != null) {
                            // Cache progress is keyed by the item's URI, and 0 starts that item
                            // from the beginning.
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        handled = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                            handled = true;
                        }
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            // The rows are redrawn so the reset progress shows.
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            }
            case 19:
                // Delete the downloaded item
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Same pattern as downloads: a direct call when the cache service is
                        // bound, a started-service intent otherwise.
                        if (cacheService != null) {
                            // Deleting follows the same split: a direct call when the cache
                            // service is bound, and a DELETE intent to AudioCacheService
                            // otherwise.
                            cacheService.deleteItem(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Called when the user clicks on the player buttons.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play:
                // Start playback
                if (audioService != null) {
                    // As in playTrack, the service receives this activity's list before the play
                    // intent, so the index refers to this list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Sends the playlist's current index, which may be -1 when nothing is current.
                    // 0 is sent only when there is no playlist.
                    int trackIndex = 0;
                    if (playlist != null)
                        trackIndex = playlist.getCurrentIndex();
                    playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                // Pause playback
                if (audioService != null) {
                    // Pause and stop go to the service whichever list it plays. Only a bound
                    // service is needed.
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.stop:
                // Stop playback
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // When the service plays this list, prev and next go to the service. Otherwise only
            // the local selection moves and the list is redrawn; no playback starts.
            case R.id.prev:
                // Go to the previous track
                if (isPlaylistActive()) {
                    // isPlaylistActive is true only with a bound service, so audioService is
                    // non-null here.
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                } else {
                    if (playlist != null) {
                        // When the service isn't playing this list, stepping only moves the local
                        // index, and the next play press sends that index.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                // Go to the next track
                if (isPlaylistActive()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        // MANUAL is given as the reason for the step, and the list is redrawn to
                        // show the new current row.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // The toggle reads getPlaylistOrder, which prefers the stored preference, so it flips
            // the last saved mode.
            case R.id.indicator_shuffle:
                // Toggle the shuffle mode
                if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            // The cycle goes from OFF to ONE_TRACK, to ALL_TRACKS and back to OFF, starting from
            // OFF when there is no playlist.
            case R.id.indicator_repeat:
                // Cycle the repeat modes
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
                break;
        }
    }

    /**
     * Fills the track-info fields for a stream and swaps the progress dialog for the info dialog.
     * With StreamInfo.empty() or null, only the title and description are shown. Artist, album and
     * year are always blanked here, which hides their sections.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Cleared on the calling thread before the post, so a save in the meantime won't record
        // the finished lookup as pending.
        trackInfoTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            // All dialog work is posted to uiHandler, the thread the activity was created on. It
            // runs on a later turn of that thread's loop.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss the progress dialog
                    removeDialog(GET_TRACK_INFO_DIALOG_ID);
                    // Set the dialog data
                    if (info != null && info != StreamInfo.empty()) {
                        // Set data from StreamInfo
                        String endl = System.getProperty("line.separator");
                        // The stream description follows the title after a blank line. For
                        // example, "Morning Mix" plus two line separators plus "Live talk".
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + endl + endl + info.getSongTitle() : item.title;
                        // The text has five lines: online or offline status, current and unique
                        // listeners, peak, maximum, and bitrate. Their formats come from string
                        // resources.
                        String shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastText += endl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcastText += endl + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcastText += endl + getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcastText += endl + getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = shoutcastText;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description always comes from the item, whether or not stream info was
                    // found.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Show the track info dialog
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * Lets the activity know when the audio service connects or disconnects.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        /**
         * Called when the activity successfully connects to the audio service.
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder. The referenced service may still be null, and
            // the checks below handle that.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            // The flag goes up before the UI update, which needs a bound service to do anything.
            serviceBound = true;
            // Update the position indicator
            updatePlayerUi();
            // A paused track of this list starts blinking its time as soon as the activity
            // reconnects.
            if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }
            // Make sure the active playlist still matches the current playlist
            if (playlist != null && audioService != null) {
                // The service's list decides which side adopts the other's instance.
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already holds a matching, non-empty list, the activity adopts
                // that instance so both sides share one current index and state. A null or empty
                // service list is replaced by this activity's list. A non-matching list is left
                // playing.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Bind to the existing playlist
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlayOnLoad(false);
                        // The adapter switches to the adopted instance, so the rows show the
                        // service's current index and state.
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // Set the current playlist on the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlayOnLoad(false);
                }
                // Start playback if the autoplay flag is set
                if (autoPlayTrackIndex >= 0) {
                    // Autoplay from the intent runs here when the service connected after the
                    // playlist was ready. It is cleared so refreshList won't repeat it.
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    // Otherwise a pending request plays the first track.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        /**
         * Called when the activity disconnects from the audio service.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        /**
         * Called when the activity successfully connects to the cache service.
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            // The service is given its cache file names before the first sync reads its entries.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.prefetch("Radio252634_cache.dat");
            // The first sync runs as soon as the binding completes, because refreshList may have
            // run while cacheService was still null and skipped its own sync.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio252634.this;
            cacheSyncTask.execute();
        }

        /**
         * Called when the activity disconnects from the cache service.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheService keeps its reference; only the flag is cleared, together with
            // cacheLoader.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Handles local broadcasts from the ringtone service.
         *
         * @param context The Context in which the receiver is running.
         * @param intent  The (broadcast) Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dorvavia.Disco.Radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles load, expand, save and error replies from Radio252634_PlaylistManager. A loaded or
     * expanded list replaces the activity's list and is passed on to the service when that service
     * is playing it or has no list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * This method is called to handle local broadcasts from the playlist manager service.
         *
         * @param context The Context in which the receiver is running.
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A loaded list is adopted, synced with the service, shown, and saved again under
            // playlistFilename.
            if ("com.dorvavia.Disco.Radio.Radio252634.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check whether the loaded list should be connected to the audio service
                boolean resetPlayback = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Repeat and shuffle modes are not specified in the playlist file and should be copied to the new lists
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Shuffle comes from getPlaylistOrder, so the stored preference wins over whatever
                // the old list held.
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                // Set the current playlist
                Playlist loadedPlaylist = Radio252634_PlaylistManager.getCurrentPlaylist();
                // When the manager's static slot holds no list, the reply changes nothing.
                if (loadedPlaylist != null) {
                    // resetPlayback above was worked out against the list being replaced here. It
                    // has to stay above this assignment, or it would compare the service with the
                    // new list instead of the old one.
                    playlist = loadedPlaylist;
                    // Repeat mode is carried over from the list being replaced. For example,
                    // ALL_TRACKS survives a reload, and OFF is used when there was no list.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist keeps the service's current track when the service plays
                    // the same list.
                    syncServicePlaylist(playlist);
                    // Refresh the list
                    refreshList();
                    // Save the updated playlist
                    savePlaylist();
                    // Connect the loaded playlist to the audio service
                    if (resetPlayback) {
                        // resetPlayback is true when the service had no list or held the one just
                        // replaced, so the service follows the reload of this station.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Update Play/Pause
                    updatePlayerUi();
                    // As in onServiceConnected, a paused track of this list blinks its time.
                    if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            } else if ("com.dorvavia.Disco.Radio.Radio252634.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved or an expired playlist
                refreshPlaylist();
            } else if ("com.dorvavia.Disco.Radio.Radio252634.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check whether the expanded list should be connected to the audio service
                boolean resetPlayback = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Repeat and shuffle modes are not stored in the playlist file and must be set on the new lists
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Modes are taken from the old list before it is replaced, as for a load.
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                // Set the current playlist
                Playlist expandedPlaylist = Radio252634_PlaylistManager.getCurrentPlaylist();
                // Unlike a load, an expansion isn't saved here. The manager saves it when
                // SAVE_AFTER_EXPANDING is set.
                if (expandedPlaylist != null) {
                    // As with a loaded list, resetPlayback must be computed before this
                    // assignment, against the list being replaced.
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // Refresh the list
                    refreshList();
                    // The service follows the expanded list under the same rule as for a load.
                    if (resetPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stop the action-bar spinner
                stopRefreshSpinner();
            } else if ("com.dorvavia.Disco.Radio.Radio252634.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do after a successful save
            } else if ("com.dorvavia.Disco.Radio.Radio252634.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Handle an error
                String status = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS");
                // A missing STATUS extra is ignored.
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that isn't a
                    // PlaylistStatus constant.
                    PlaylistStatus statusValue = PlaylistStatus.valueOf(status);
                    switch (statusValue) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expansion error needs handling here, since the refresh
                            // spinner would otherwise keep turning.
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
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The AudioServiceReceiver class represents the BroadcastReceiver set up to receive broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles local broadcasts from the audio service.
         *
         * @param context The Context in which the receiver is running.
         * @param intent  The (broadcast) Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Determine the type of broadcast
            String action = intent.getAction();
            // Update the UI only if the current playlist belongs to this activity.
            if (!isPlaylistActive()) {
                // Broadcasts about another activity's list are ignored, so this screen doesn't
                // show their state.
                return;
            }
            // A state change updates the title, the play or pause button, the blinker and the time
            // for this activity's list.
            if ("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED".equals(action)) {
                // Get the new state
                String stateString = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.STATE");
                intent.getIntExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant. valueOf throws on a missing
                // or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
                            String trackTitle = audioService.getNowPlayingText();
                            // The title is read from the service because the broadcast carries
                            // only the state.
                            setTrackTitle(trackTitle);
                        }
                        // Preparing already shows the pause button, before the first sound plays.
                        updatePlayPause(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            // The seek bar and time restart from zero for the new track.
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    // On stop the title is cleared, except when it is the no_track text.
                    case Stopped: {
                        if (seekBar == null) {
                            // The seek bar is looked up only here. Elsewhere a null seek bar means
                            // progress goes to the time text alone.
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        // Stopped shows the play button, and the blinker is stopped with the time
                        // left visible.
                        updatePlayPause(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null) {
                            if (statusText.equals(getString(R.string.no_track)) == false)
                                setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // Update the track title
                        updatePlayerUi();
                        updatePlayPause(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        updatePlayPause(false);
                        // Pausing leaves the time where it stopped and starts blinking it.
                        if (blinker != null)
                            blinker.start();
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn after any state change so they reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED".equals(action)) {
                // Set the seek bar position
                if (seekBar != null) {
                    // A missing extra gives 0, which is shown as the start. TimeFormatter formats
                    // the same value that sets the seek bar.
                    int position = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String positionText = TimeFormatter.format(position);
                    setTimeText(positionText);
                } else {
                    int position = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
                    String positionText = TimeFormatter.format(position);
                    setTimeText(positionText);
                }
            } else if ("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Show the new title
                String nowPlayingText = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track text. While stopped, new text is replaced by an
                // empty title unless the current title is the no_track text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    // An empty or missing title always becomes the no_track text.
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null) {
                        if (statusText.equals(getString(R.string.no_track)) == false)
                            nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.dorvavia.Disco.Radio.broadcast.ERROR".equals(action)) {
                // Show the error message passed in the intent
                String errorMessage = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // The error text replaces the title until the next title change or a Stopped
                    // state overwrites it.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * An AsyncTask subclass that updates the cache state of each item in a playlist in a background thread.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * A reference to the activity associated with this task.
         */
        Radio252634 activity;

        /**
         * Updates the download state for each item in the playlist.
         *
         * @param parameter A parameter that is ignored by this task.
         * @return Whether any cache state was changed.
         */
        @Override
        protected final Object doInBackground(Object[] parameter) {
            // Reads the activity's playlist and services from the background thread and walks the
            // list until it is done or cancelled. Returns true when any cache entry changed, so
            // onPostExecute knows to redraw.
            Playlist playlist = activity.playlist;
            // The service reference is read once, and every current-item check below uses that
            // snapshot.
            AudioService audioService = activity.audioService;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                // The network check runs once per pass, before the loop.
                final boolean isOnline = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    // Computed once per pass, so a list switch in the service mid-pass isn't seen
                    // until the next sync.
                    boolean playlistIsLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, no item is treated as current. The
                    // current-item branch below also requires playlistIsLoaded.
                    AudioItem playbackItem = (playlistIsLoaded ? audioService.getCurrentItem() : AudioItem.empty());
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && isCancelled() == false; i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            // isSameAs compares against AudioItem.empty() when the service plays
                            // another list.
                            boolean isCurrentItem = audioItem.isSameAs(playbackItem);
                            if (activity.cacheService.contains(uri)) {
                                // Only items the cache service knows get pin and download checks.
                                // Unknown items can still be marked as current below.
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A pinned entry whose file check fails loses its pin. A
                                // downloaded entry is pinned when its file exists and reset to
                                // NONE when it doesn't; both count as a change.
                                if (cacheItem.cached) {
                                    // Check for the file
                                    boolean exists = (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                    // A missing file unpins the entry and counts as a change.
                                    if (exists == false) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check for the file
                                    boolean exists = (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (exists) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // While online, queued entries are handed to the download queue
                                // again, except streams and items that aren't downloadable.
                                if (isOnline && state == CacheItem.CacheState.QUEUED) {
                                    // Queue downloadable, non-stream items only
                                    if (audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
                                        // Re-queued only while downloads are allowed, so entries
                                        // stay QUEUED while offline.
                                        activity.cacheService.enqueueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (playlistIsLoaded == false || isCurrentItem == false)) {
                                    // A PLAYING or STREAMING mark left on anything but the
                                    // service's current item becomes STOPPED.
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    // Counts as a change so the stale play mark disappears from
                                    // the rows.
                                    changed = true;
                                }
                            }
                            // Check for the current item
                            if (playlistIsLoaded && isCurrentItem) {
                                CacheItem.CacheState state;
                                // The current item's entry mirrors the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused. In any other state
                                // it is left untouched and not counted as a change.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                // The current item's state is written even if it didn't change, so
                                // every pass with a playing or paused item redraws the rows.
                                activity.cacheService.setItemStatus(uri, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service there is no current item, so only pin and download state
                    // are checked. Entries that pass the check are skipped without a change.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && isCancelled() == false; i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // Check for the file
                                    boolean exists = (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (exists) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    // Check for the file
                                    boolean exists = (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (exists) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // Boxed so onPostExecute can cast it back. false means no redraw.
            return new Boolean(changed);
        }

        /**
         * This method is called when the task is aborted.
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * This method is run on the UI thread when the task completes. It's used here to update the recycler adapter.
         *
         * @param result Whether any cache state was changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground.
            Boolean changed = (Boolean)result;
            // Redraws only when something changed and the task wasn't cancelled in the meantime.
            if (isCancelled() == false && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                // The whole adapter is redrawn, because the task doesn't record which rows
                // changed.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Clears the finished track-info task. Called by the track-info callbacks once a lookup ends.
     */
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    /**
     * Starts the track-info dialog at the top of its text.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the item whose track info was being fetched, so it is no longer saved as pending.
     */
    void clearPendingTrackInfoItem() {
        trackInfoItem = null;
    }

    /**
     * Receives a live stream's info for one item: shows it, and records a URL whose status page
     * failed so it is not fetched again.
     */
    static final class AudioItemCallback implements StreamInfoTask.ResultListener {
        /**
         * Holds the activity and the item for the duration of one lookup.
         */
        final Radio252634 parent;
        final AudioItem item;

        AudioItemCallback(Radio252634 parent, AudioItem item) {
            this.parent = parent;
            this.item = item;
        }

        @Override
        public final void onResult(StreamInfo streamInfo) {
            // Results go through showTrackInfo, which posts its dialog work to the activity's
            // handler.
            parent.showTrackInfo(item, streamInfo);
        }

        @Override
        public final void onError(String url, int errorCode) {
            // Only codes -3 and -1 record the url. Other errors are ignored.
            switch (errorCode) {
            case StreamInfoTask.ERROR_NO_SERVER:
            case StreamInfoTask.ERROR_NOT_STATS_PAGE:
                // Recording the URL makes isNewFailedUrl false for it, so the next lookup of that
                // stream shows the basic info without a fetch.
                parent.lastFailedUrl = url;
                break;
            }
        }
    }

    /**
     * Callback that receives track information for an audio item and shows it
     * in the track info dialog.
     */
    static final class TrackInfoCallback implements com.dorvavia.Disco.Radio.TrackInfoCallback {
        final Radio252634 radio;
        final AudioItem item;

        TrackInfoCallback(Radio252634 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // The progress dialog is removed first, so the managed dialog is built again for the
            // next lookup.
            radio.removeDialog(GET_TRACK_INFO_DIALOG_ID);
            radio.clearTrackInfoTask();

            // The title always comes from the item. Only artist, album and year come from
            // trackInfo.
            radio.trackInfoTitle = item.title;
            // A null trackInfo still shows the dialog, with artist, album and year blank.
            if (trackInfo != null) {
                radio.trackInfoArtist = trackInfo.artist;
                radio.trackInfoAlbum = trackInfo.album;
                radio.trackInfoYear = trackInfo.year;
            }
            else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            // Files have no stream status, so that section is hidden.
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.resetTrackInfoScroll();
            radio.showingTrackInfo = true;
            // The pending item is cleared after the fields are set, just before the info dialog is
            // shown.
            radio.clearPendingTrackInfoItem();
            radio.showDialog(TRACK_INFO_DIALOG_ID);
        }
    }

    /**
     * Shows the track info dialog with only the item's title and description.
     */
    static final class ShowTrackInfoTask implements Runnable {
        final Radio252634 radio;
        final AudioItem item;

        ShowTrackInfoTask(Radio252634 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        /**
         * Shows the dialog.
         */
        @Override
        public final void run() {
            // This fallback runs when opening an asset fails. It removes the progress dialog and
            // clears the task, as the other result paths do.
            radio.removeDialog(GET_TRACK_INFO_DIALOG_ID);
            radio.clearTrackInfoTask();
            // Unlike TrackInfoCallback, the pending item is cleared before the fields are set.
            radio.clearPendingTrackInfoItem();
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.resetTrackInfoScroll();
            radio.showingTrackInfo = true;
            radio.showDialog(TRACK_INFO_DIALOG_ID);
        }
    }

    /**
     * Shows a simple error message when track information could not be
     * retrieved.
     */
    static final class UnableToGetTrackInfoTask implements Runnable {
        final Radio252634 radio;

        UnableToGetTrackInfoTask(Radio252634 radio) {
            this.radio = radio;
        }

        @Override
        public final void run() {
            // Clears dialog 3 as the other track info paths do, then reports the failure in a long
            // toast.
            radio.removeDialog(GET_TRACK_INFO_DIALOG_ID);
            // A long toast tells the user that no info could be fetched, because no info dialog
            // follows in this case.
            Toast toast
                = Toast.makeText(radio,
                        R.string.unable_to_get_track_info,
                        Toast.LENGTH_LONG);
            toast.show();
        }
    }
}
