/*
 * Shows a radio station's playlist in a RecyclerView, with play, pause and stop controls that
 * drive a bound AudioService through intents. The playlist is either built from resource arrays at
 * once, or requested from Radio165045_PlaylistManager, whose answers arrive as local broadcasts in
 * PlaylistManagerReceiver; that receiver swaps in the new list, merges it into the service and
 * refreshes the rows. AudioServiceReceiver turns playback broadcasts into title, time and button
 * changes, while progressUpdater and blinkTimer animate the time between broadcasts. onStart binds
 * both services and registers all receivers, and onStop undoes every one of those steps, so each
 * start and stop pair works on a fresh binding. A track's context menu leads to an info dialog
 * filled by background tasks, or to a two-step permission flow that ends in SetRingtoneService.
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
 * The activity is its own click listener for the control buttons and its own row-tap and
 * row-context-menu listener for AudioListAdapter, so all three paths end in methods of this class.
 * It also hands itself to CacheSyncTask and to the info listeners, which write its package-private
 * fields directly.
 */
public class Radio165045 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    // Dialog ids, unique within the Activity
    //
    final static int DIALOG_TRACK_INFO = 2;
    /**
     * Preparing this progress dialog is what starts the info fetch, in onPrepareDialog. Its
     * completion handlers remove it again with removeDialog, so every request builds and prepares
     * a fresh copy.
     */
    final static int DIALOG_TRACK_INFO_GETTING = 3;

    private static boolean retainState = true;
    /**
     * Shared by every instance, and asked in isParentReachable whether the "material" parent can
     * be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * The last swatch color given to onToolbarSwatchReady, used only as the controls' background.
     */
    private int toolbarColor;
    /**
     * Mirrors the latest text given to setTrackTitle, even when no title view was found. It is
     * saved across recreation and compared against the no_track string by the Stopped state and
     * the NOW_PLAYING_TEXT_CHANGED handler.
     */
    private String statusText;
    /**
     * Set in playerConnection.onServiceConnected and dropped in onDestroy. Every user checks for
     * null first, because broadcasts, clicks and the playlist manager can all call in before the
     * binding completes.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects. cacheFileExists and CacheSyncTask read it, and the
     * context menu's download actions use it directly when it is present. Without it they fall
     * back to intents sent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private CacheSession cacheHandle;
    /**
     * Turns true only inside cacheConnection.onServiceConnected. It decides whether onStop unbinds
     * the cache service.
     */
    private boolean cacheBound;
    /**
     * The list this screen shows. It can be replaced by the manager's current playlist in
     * PlaylistManagerReceiver, or by the service's own instance in onServiceConnected. After that
     * swap, changes the service makes to the list appear here without copying.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * This field and the title view are looked up lazily, because onStop clears them. Code that
     * reads them straight from the field, such as the POSITION_CHANGED branch, takes the
     * seek-bar-less path until something looks them up again.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Filled once in onCreate from StationNames.getDefaultIndex, and passed back to
     * StationNames.getName when share text falls back to the station name.
     */
    int accentColor = -1;
    /**
     * -1 means no request is pending. Otherwise the value is 1 for ringtone, 2 for notification or
     * 3 for alarm, matching the permission request codes.
     */
    private int pendingRequestType = -1;
    /**
     * The track a pending sound request applies to, or -1.
     */
    private int pendingRequestIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting colors, kept until applyThemeColors resolves one from the toolbar theme or a
     * swatch.
     */
    private int themeColor = 0xdfffffff;
    private int themeAccentColor = 0xdfffffff;
    /**
     * serviceBound is true between onServiceConnected and onStop or a disconnect.
     * serviceBindRequested is set before each bindService call and stops onStart or playTrack from
     * binding twice while a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean ringtoneEnabled = false;            // Set to true to add the ringtone item to the track context menu
    /**
     * Like ringtoneEnabled, these gate both the context menu entries added in
     * onCreateItemContextMenu and the handling in onContextItemSelected. A disabled action is
     * neither offered nor acted on.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;         // Whether to show the Share action button/menu item
    /**
     * Obtained in onCreate, before onStart registers any receiver with it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * True only between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configChanging;
    /**
     * True when the playlist comes from the playlist manager rather than straight from resources.
     * It decides whether onStop saves the list and whether onRestart refreshes or reloads it. It
     * is also restored from saved state, so a recreated activity keeps the mode it started with.
     */
    private boolean playlistExpandable;
    private boolean playlistLoadPending;                // True if track 0 should be played once the playlist is ready
    /**
     * Each receiver is non-null only while it is registered, between onStart and onStop.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private CacheSyncTask cacheSyncTask;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Inflated once in onCreateDialog for the info dialog. onPrepareDialog fills its fields on
     * every show, and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * These fields hold what the info dialog shows. They are filled by setStreamTrackInfo,
     * TrackInfoListener or ItemInfoRunnable, saved in onSaveInstanceState, and read in
     * onPrepareDialog, so an open dialog survives recreation with the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * The item whose info is being fetched. It is set before the progress dialog is shown and
     * cleared when the result is displayed or the fetch is cancelled. When it is still set in
     * onSaveInstanceState, it is stored as a parcelable, and onCreate then reloads the playlist at
     * once.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Written by StreamInfoListener.onError and read by isDifferentFromLastBad. volatile makes a
     * write from any thread visible to the next read.
     */
    volatile String lastBadHtml;
    /**
     * The display rotation read in onCreate.
     */
    private int rotation = -1;
    /**
     * The track index from the AutoPlayTrack intent extra, or -1 for none. It is reset once acted
     * on.
     */
    private int autoPlayTrack = -1;
    /**
     * True while the info dialog is meant to be open. It is set just before showDialog and cleared
     * by the dialog's OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * The refresh action item, or null when the current menu removed it or no menu exists yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps the refresh item. It is true for expandable playlists, and is
     * saved and restored with the instance state.
     */
    private boolean refreshNeeded;
    /**
     * Records a busy refresh request that could not reach the menu item yet; onCreateOptionsMenu
     * replays it.
     */
    private boolean startProgressWhenReady;

    // Blinks the current time while playback is paused
    //
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the visibility. blinkVisible starts false, so the first tick hides
            // the time and the next one shows it again.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the progress bar and current time once a second while playing
    //
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // This reposts itself every 1000 ms only while the service is playing. It therefore
            // stops on pause or stop, and updateNowPlayingState starts it again. A position of -1
            // means none is known and shows as 0:00.
            if (audioService != null) {
                // With a seek bar, both the bar and the text move. A position of -1 is also passed
                // to setProgress, and ProgressBar clamps it to its minimum, so the bar shows
                // empty.
                if (progressBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setTimeText(formatTime(position));
                    } else {
                        progressBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                    // The return keeps the seek-bar-less branch below from running on the same
                    // tick.
                    return;
                }
                isLiveStreamModule();
                // Without a seek bar only the time text is updated, and the repost goes through
                // currentTimeView instead.
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    setTimeText(formatTime(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    // Module feature flags
    //
    private static boolean isLiveStreamModule() {
        return true;
    }

    private static boolean isPodcastModule() {
        return false;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Used by PlaylistManagerReceiver when no earlier playlist exists to take the repeat mode
     * from.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Delegates to TimeFormatter.format, the same formatter updateNowPlayingState calls directly,
     * so every path prints times alike.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * The text is the title, then artist, album and year in parentheses joined by ", " when any of
     * them is present, then a space and the item's URL when it has one. Example: title "Song",
     * artist "Band", year "1999" and no album give "Song (Band, 1999)". Without a title only the
     * URL is used, and a null item gives an empty value. The result always goes through the
     * listening_to resource.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artistName = item.artist;
                String albumName = item.album;
                String yearName = item.year;
                boolean hasArtist = (artistName != null) && (artistName.length() > 0);
                boolean hasAlbum = (albumName != null) && (albumName.length() > 0);
                boolean hasYear = (yearName != null) && (yearName.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";
                    if (hasArtist) {
                        text += artistName;
                        // Each part after the first one present is prefixed with ", ". For
                        // example, artist "Band" with album "Live" and no year gives "Band, Live"
                        // inside the parentheses.
                        if (hasAlbum) {
                            text += ", " + albumName;
                        }
                        if (hasYear) {
                            text += ", " + yearName;
                        }
                    } else if (hasAlbum) {
                        text += albumName;
                        if (hasYear) {
                            text += ", " + yearName;
                        }
                    } else if (hasYear) {
                        text += yearName;
                    }
                    title = text + ")";
                }
                if (item.hasShareableUri()) {
                    // title is non-empty at this point, so the conditional always adds the space.
                    nowPlayingText = ((title.length() > 0) ? title + " " : title) + item.uri;
                } else {
                    nowPlayingText = title;
                }
            }
            else if ((item.uri != null) && (item.uri.length() > 0)) {
                nowPlayingText = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    private void setRingtoneWithPermission(int ringtoneType, int index) {
        // The request code passed to requestPermissions is the ringtone type itself: 1 for
        // ringtone, 2 for notification, 3 for alarm. onRequestPermissionsResult maps that code
        // back to a RingtoneManager type. pendingRequestIndex carries the track across the
        // asynchronous dialogs. Both fields go back to -1 on every path that ends the request.
        pendingRequestType = ringtoneType;
        pendingRequestIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // We need the WRITE_EXTERNAL_STORAGE permission to copy the media file to a
            // local directory.
            //
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain why the permission is needed before asking for it
                //
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio165045.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                            }
                        });
            } else {

                // Go straight to the built-in permission dialog; the result is handled in
                // onRequestPermissionsResult().
                //
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {

            // We already have permission, so just handle the media request
            //
            switch (ringtoneType) {
                case 1:
                    startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver rebuild the list through refreshPlaylist. onCreate passes one day,
     * or 0 when track info is being restored, and onRestart passes one day.
     */
    private void loadPlaylist(long maxAgeMS) {
        // The file name must match savePlaylist and refreshPlaylist so all three work on the same
        // stored list.
        Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio165045.PlaylistManager.action.LOAD", null, this, Radio165045_PlaylistManager.class);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio165045_playlist.json");
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(intent);
    }

    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        // This is reached from an info task's callback. The dialog work is posted to the handler,
        // which was created with the activity on the main thread, so showDialog runs on the UI
        // thread. infoTask and pendingItem are cleared first, so a saved state no longer restarts
        // the finished fetch.
        infoTask = null;
        pendingItem = null;
        final Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_GETTING);
                    setStreamTrackInfo(item, streamInfo);
                    // New info always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    // Fills in the track info fields for a stream
    //
    private void setStreamTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String description;
        // StreamInfo.empty() is treated like null: the dialog shows the title only, with no status
        // lines.
        if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {

            // Put description and listener/status info on separate lines
            //
            String separator = System.getProperty("line.separator");
            // Example: title "Radio One" with description "Hits" gives "Radio One", a blank line,
            // then "Hits".
            if (streamInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + streamInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A status of 0 reads as offline and any other value as online. The five lines are
            // joined with the platform line separator.
            description = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                    getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + separator +
                    getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + separator +
                    getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + separator +
                    getString(R.string.metadata_bitrate, streamInfo.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            description = "";
        }
        trackInfoShoutcast = description;
        // Artist, album and year are emptied so values from an earlier file's info don't appear
        // under a stream.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share ocl, which tells them apart by its which argument. Back or an outside tap
     * reaches occl instead, so callers must clear their pending state in both listeners.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener ocl, DialogInterface.OnCancelListener occl) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).
                setPositiveButton(android.R.string.ok, ocl).
                setNegativeButton(android.R.string.cancel, ocl).
                setOnCancelListener(occl);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    private boolean isDifferentFromLastBad(String url) {
        // A null URL counts as not different, so a live item without a URL is shown without
        // fetching stream info.
        return ((url != null) && !url.equals(lastBadHtml));                // A new URL
    }

    private boolean cacheFileExists(String fileName) {
        // This returns false when no cache service is bound or the name is null or empty, before
        // any path is built.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Play and pause swap visibility. Playing only counts when the service plays this list, so
        // another list's playback leaves Play showing.
        boolean isThisPlaying = (playing && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isThisPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isThisPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void requestWriteSettingsPermission(int ringtoneType, int index) {
        // This runs when WRITE_SETTINGS is not yet granted. The type and track stay in the pending
        // fields while the system settings screen is open. They are picked up again in
        // onActivityResult under request code 50.
        pendingRequestType = ringtoneType;
        pendingRequestIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data URI names this app's own package, so the settings
                                // screen opens on this app's entry.
                                intent.setData(Uri.parse("package:com.dorvavia.Disco.Radio"));
                                // Request code 50 is the one onActivityResult checks before
                                // resuming the ringtone flow.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                });
    }

    // Brings the service's playlist in line with a newly loaded one
    //
    private void mergePlaylist(Playlist newPlaylist) {
        // The service's list is left alone only when it differs from this list and is not the same
        // playlist either. In every other case the service ends up holding newPlaylist, and when
        // the service has no list it simply takes the new one.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.ensureInitialized();
                // PlaylistManagerReceiver assigns playlist = newPlaylist before calling this, so
                // at that point playlist and newPlaylist are the same list, and this compares the
                // service's list with the new one.
                if (!svcPlaylist.isEqualTo(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // This carries the playing position over to the new list. The service's own
                    // index is used while it still points at the service's current item. Otherwise
                    // the current item is looked up in newPlaylist with indexOf and then by URL.
                    // With no current item the index becomes -1.
                    int index = svcPlaylist.getCurrentIndex();
                    // Example: the service's list has index 2, but the service now plays an item
                    // that is not at index 2. That item is looked up in newPlaylist, and if it is
                    // found at 5, newPlaylist's current index becomes 5. If neither indexOf nor
                    // indexOfUri finds it, the index is -1, which isValidIndex rejects.
                    if ((index == -1) || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // setCurrentIndex is only called for an index isValidIndex accepts, so a track
                    // that is missing from the new list leaves newPlaylist's own index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so it reports playing or
                // paused the same way the old one did.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            // playerType is set to 3 each time this class hands a list to the service, the same
            // value sent as PLAYER_TYPE in its intents.
            audioService.playerType = 3;
        }
    }

    private void showToast(String s) {
        // Null or empty messages are dropped. A single Toast is kept and its text replaced, so a
        // new message takes over the one on screen instead of queueing behind it.
        if (s != null) {
            if (s.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(s);
                    toast.show();
                }
            }
        }
    }

    private void applyThemeColors(int darkThemeColor) {

        // -1 means the toolbar supplied no dark color, so the primary color of the toolbar theme
        // is used. themeColor keeps its previous value when no toolbar theme resolves.
        if (darkThemeColor == -1) {
            int themeId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            themeColor = darkThemeColor;
        }
        // The accent falls back to themeColor when no toolbar theme is set.
        themeAccentColor = themeColor;
        int themeId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), themeColor);
        }

        // The play, pause and stop icons are tinted with SRC_IN, so only their opaque pixels take
        // themeColor. The title and time text take the same color, so the controls match whichever
        // color was chosen above.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Hands the selected track to the ringtone service
    //
    private void startSetRingtone(int index, int ringtoneType) {
        // The checks run in this order: external storage mounted, playlist present, valid index,
        // not a live stream, and telephony present for a ringtone. Each failure shows its own
        // toast, and only a request that passes them all reaches SetRingtoneService.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The service receives the item, the playlist's folder and the
                        // RingtoneManager type. Its outcome comes back as a RINGTONE_SET or ERROR
                        // broadcast to SetRingtoneReceiver.
                        intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved and
     * compared later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Called when a track is selected in the list
    //
    private void playTrack(int track) {

        // Mark the track as the current one in the UI
        //
        if (playlist != null) {
            // The selected index is set on the list first, since that same list object is handed
            // to the service below.
            playlist.setCurrentIndex(track);
        }

        // Send a "play" intent to the service that plays the track
        //
        AudioListAdapter recyclerViewAdapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (recyclerViewAdapter != null) {
            item = recyclerViewAdapter.getItem(track);
        }
        // Nothing is sent until both the adapter item and the service exist.
        if ((item != null) && (audioService != null)) {
            // The service is handed this activity's list before the play intent goes out, so
            // TRACK_INDEX is read against the same list the adapter showed.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlayOnLoad(false);
            // The action comes from getPlayAction and the component from the bound object's class,
            // so the intent targets the service that is actually bound.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", track);
            startService(intent);

            // Forget the title view so the next state update sets the title again
            //
            trackTitleView = null;

            // Bind to the service if not bound yet, otherwise update the UI now
            //
            if (!serviceBound) {
                // The flag is set before binding so onStart doesn't bind a second time while this
                // connection is still pending. The play intent is reused as the bind intent.
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                // updateNowPlayingState only sets the title while trackTitleView is null, which
                // the line above guarantees.
                updateNowPlayingState();
            }
        }
    }

    private String getRingtoneTypeLabel(int ringtoneType) {
        // Only the three RingtoneManager types are accepted, and anything else throws
        // IllegalArgumentException. Callers must map 1 to 3 to these types first.
        int resId = R.string.ringtone;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                break;
            default:
                throw new java.lang.IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private static String getEventName() {
        // This evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    // Called from onOptionsItemSelected() and onRestart()
    //
    private void refreshPlaylist() {

        // Set the playlist manager's playlist to the default list for the module
        //
        Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio165045.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio165045_PlaylistManager.class);
        // The manager works on the playlist set through setCurrentPlaylist, so it is set before
        // the intent is sent. The repeat mode always starts OFF here.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio165045/radio_playlist_404187_432666_165045";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The name and id match the ones onCreate uses when building from resources, so lists
        // built either way describe the same playlist.
        builder.id = this.getClass().getName();
        Playlist defaultPlaylist = builder.build();
        Radio165045_PlaylistManager.setCurrentPlaylist(defaultPlaylist);

        // Tell the playlist manager to expand it
        //
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio165045_track_files);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio165045_track_titles);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio165045_track_descriptions);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio165045_track_types);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio165045_playlist.json");
        // The manager saves the expanded list itself. That is why the PLAYLIST_EXPANDED branch
        // below doesn't call savePlaylist.
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show the refresh action as busy while the list is expanding
        //
        updateRefreshAction();
    }

    // Update the recycler view & scroll and start the track indicated by autoPlayTrack
    // once the playlist has been loaded.
    //
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once, with this activity as its item-click, context-menu and
            // further listener. Later loads only swap the list inside it, so row listeners stay
            // attached.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio165045));
        } else {
            AudioListAdapter recyclerViewAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (recyclerViewAdapter != null) {
                recyclerViewAdapter.setPlaylist(playlist);
            }
        }

        // Scroll the view to the saved position if any
        //
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null){
            // listIndex is written by savePlaylistState and defaults to 0 when nothing has been
            // saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (audioCacheService != null) {
            // A new sync runs on every view update while the cache service is bound. The field
            // keeps only the newest task, and that is the one onStop cancels.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio165045.this;
            cacheSyncTask.execute();
        }

        // While the service is not bound yet, autoPlayTrack and playlistLoadPending stay set, and
        // onServiceConnected acts on them instead.
        if ((playlist != null) && (audioService != null)) {

            // Play the autoplay track if there is one
            //
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay only takes over a stopped service, or one paused on a different
                // playlist. If the service is playing anything, or is paused on this same list,
                // the request is dropped and autoPlayTrack is still reset.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!playlistLoadPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            playlistLoadPending = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.dorvavia.Disco.Radio.AudioActivity", Context.MODE_PRIVATE);
    }

    // Returns the *current* shuffle mode
    //
    private Playlist.ShuffleMode getShuffleMode() {
        // The saved preference wins. Without one, the mode comes from the current list, then from
        // the service, and finally SEQUENTIAL. valueOf throws IllegalArgumentException if the
        // stored name matches no constant.
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The mode is set on both the activity's list and the service's list, since they may be
        // separate objects. It is stored by enum name, so renaming a constant changes the saved
        // value. A toast appears only for non-empty text.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service gets the mode through its setter, then the activity's list, then the
        // preferences, stored by enum name.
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
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void savePlaylistState() {
        if (this.layoutManager != null) {
            // This returns -1 (RecyclerView.NO_POSITION) when no row is fully visible, such as
            // with an empty list or a row taller than the screen. That case is stored as 0, so
            // updatePlaylistView scrolls to the top.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit() writes synchronously, so the position is stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * This is the gate for every AudioServiceReceiver broadcast, for prev and next, and for the
     * now-playing update. It stays false until both the service is bound and a playlist exists.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // True if the system either doesn't need permission to modify system settings, or
    // has been granted permission.
    //
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23. Before that the manifest grant is enough,
        // so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return(Settings.System.canWrite(this));
        }
        return true;
    }

    // True if the device has a phone in it
    //
    private boolean hasTelephony() {
        TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE counts as no
        // phone.
        return((telMan == null) || (telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private void updateRefreshAction() {
        // When the refresh item doesn't exist yet because the menu hasn't been created,
        // startProgressWhenReady stays true. onCreateOptionsMenu then repeats this call once it
        // has found the item. Once the call reaches the item, the flag is cleared.
        boolean isStarted = true;
        if (refreshMenuItem != null) {
            // Expanding the action view is how the refresh item shows that it is busy;
            // collapseRefreshAction reverses it.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            isStarted = false;
        }
        startProgressWhenReady = isStarted;
    }

    private void collapseRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void stopBlinking() {
        // The time is forced back to visible, since blinking may have stopped on the hidden phase.
        // Nothing happens while currentTimeView is unknown.
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlike stopBlinking, this does not need currentTimeView, because the blink runnable checks
     * for the view itself on every tick.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void resetProgress() {
        // The seek bar is looked up lazily because onStop clears the reference.
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    // Shows the service's current title, time and play state
    //
    private void updateNowPlayingState() {
        // Nothing happens until the service is bound and playing this list.
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is only set while the title view is unknown, for example after
                // playTrack or onStop cleared it.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // This starts the once-a-second updater, which then keeps itself going
                        // while playback lasts. A pending tick is dropped first, so only one runs.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            // The buttons follow isPlaying even when the service has no track, which leaves Play
            // showing.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio165045.PlaylistManager.action.SAVE", null, this, Radio165045_PlaylistManager.class);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio165045_playlist.json");
        // The manager saves the playlist set here, so it is set before the intent goes out.
        Radio165045_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Handles the playlist manager's five broadcasts. LOADED and EXPANDED carry no playlist in the
     * intent; the list is read from the manager's static current playlist, which the manager must
     * set before broadcasting.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Playlist has been loaded
            //
            if ("com.dorvavia.Disco.Radio.Radio165045.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // wasPlayingList has to be worked out before playlist is replaced below, because
                // it compares the service's list with the list this activity showed until now. A
                // service with no playlist at all also counts, so it gets handed the new list too.
                boolean wasPlayingList = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Both modes are read before playlist is replaced, because they come from the list
                // shown until now.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio165045_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The repeat and shuffle modes are taken over from the list shown until now;
                    // without one, repeat starts at the module default (OFF).
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    updatePlaylistView();
                    // A loaded list is saved again once it has been merged with the service's
                    // state.
                    savePlaylist();
                    // mergePlaylist leaves the service alone when it holds a different playlist.
                    // This step still hands over the new list when the service was on the old list
                    // or had none, as worked out before the swap.
                    if (wasPlayingList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isPodcastModule();
                    isLiveStreamModule();
                    updateNowPlayingState();
                    // This restarts the blink for a paused service, which sends no new state
                    // change to trigger it.
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                    isCacheEnabled();
                }
            }
            // The playlist could not be loaded, so build it again
            //
            else if ("com.dorvavia.Disco.Radio.Radio165045.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                refreshPlaylist();
            }
            // Playlist has been expanded from the module's resources
            //
            else if ("com.dorvavia.Disco.Radio.Radio165045.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // This is the same takeover as the LOADED branch, but without the save, the
                // now-playing refresh and the blink restart.
                boolean wasPlayingList = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio165045_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    updatePlaylistView();
                    if (wasPlayingList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                // The refresh action stops showing busy even when no playlist came back.
                collapseRefreshAction();
            }
            // Nothing to do when the playlist has been saved
            //
            else if ("com.dorvavia.Disco.Radio.Radio165045.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            // There was a playlist related error
            //
            else if ("com.dorvavia.Disco.Radio.Radio165045.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // STATUS must be a PlaylistStatus name; valueOf throws for anything else. Only
                    // an expand error ends the busy refresh action, while save and load errors are
                    // ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    // Receives the audio service's broadcasts
    //
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped while the service is not playing this activity's
            // playlist. Playback of another list therefore never touches this screen's title,
            // time, buttons or rows.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // Handle the case where the playback state has changed
            //
            if ("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.STATE");
                intent.getIntExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name. valueOf throws
                // IllegalArgumentException for an unknown name and NullPointerException when the
                // extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch(state) {

                    case Preparing:
                        if (audioService != null) {
                            // The title is set here straight from the service, even while
                            // trackTitleView is still unknown.
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Show the Pause button & hide the Play button.
                        //
                        updatePlayPauseButtons(true);
                        // While the next track prepares, blinking stops and the time shows 0:00.
                        stopBlinking();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:

                        // Reset the progress bar
                        //
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Clear the track title unless it shows "no track"
                        //
                        if (statusText != null) {
                            // The "no track" message set by NOW_PLAYING_TEXT_CHANGED stays visible
                            // after a stop.
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    case Playing:
                        isPodcastModule();
                        isLiveStreamModule();
                        updateNowPlayingState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                }
                // Every state change redraws the rows, so the per-track play state in the list
                // follows the service.
                RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            }

            // Handle a progress change
            //
            else if ("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED".equals(action)) {

                // Update the progress bar
                //
                if (progressBar != null) {
                    // SEEK_POSITION falls back to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setTimeText(formatTime(position));
                } else {
                    isLiveStreamModule();
                    int position = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(position));
                }
            }

            // Handle a change of the now-playing text
            //
            else if ("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String nowPlayingText = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT");
                // Null or empty text shows the "no track" string.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        // Non-empty text that arrives after the service has stopped becomes an
                        // empty title, unless the title currently shows "no track".
                        if ((audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }

            // Show playback errors in the title
            //
            else if (!"com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dorvavia.Disco.Radio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Its onReceive only evaluates isCacheEnabled(), which is false for this module.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    // Brings the cache state of the playlist's items in line with the cached files
    // and with what the audio service is playing
    //
    final class CacheSyncTask extends AsyncTask {
        Radio165045 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // This runs off the main thread and reads the activity's fields directly. For each
            // cached track, a kept item loses its keep flag unless its file is present.
            // A downloaded item gains the flag under the same condition, or is reset to NONE
            // otherwise. Playing or streaming states are stopped for every item except the
            // service's current one. The current item takes its state from the service.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean syncDone = false;
            if ((playlist != null) && (activity.audioCacheService != null)) {
                // metered holds NetworkState.isDownloadAllowed(). Queued items are enqueued again
                // below only when it is true.
                boolean metered = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    boolean currentIsOnThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead.
                    // currentIsOnThisList also keeps every item from being treated as current.
                    AudioItem currentItem = currentIsOnThisList ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    // isCancelled() is checked on every track, so cancel(true) from onStop ends
                    // the loop early.
                    for (int i = 0; (i < trackCount) && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(path)) {
                                CacheItem dlItem = activity.audioCacheService.getItem(path);
                                // A flagged item whose file has vanished loses the flag. A
                                // DOWNLOADED item without the flag gains it when its file exists,
                                // and otherwise drops back to NONE. For example, a DOWNLOADED item
                                // whose file was deleted becomes NONE and sets syncDone.
                                if (dlItem.cached) {
                                    // Clear the keep flag if the file is not there
                                    //
                                    if (!activity.cacheFileExists(dlItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(path, false);
                                        syncDone = true;
                                    }
                                } else if (dlItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cacheFileExists(dlItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);  // stale item
                                    }
                                    syncDone = true;
                                }
                                CacheItem.CacheState state = dlItem.state;

                                // Restart queued downloads, and stop items that are no longer playing
                                //
                                if (metered && (state == CacheItem.CacheState.QUEUED)) {
                                    // Queued items are enqueued again only when downloads
                                    // are allowed, and never when they are live or not
                                    // downloadable.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!currentIsOnThisList || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                        syncDone = true;
                                    }
                                }
                            }
                            // The service's current item on this list ends with the service's
                            // state: STREAMING or PLAYING while playing, depending on isStreaming,
                            // or PAUSED while paused. A stopped service leaves the item's cache
                            // state as it was.
                            if (currentIsOnThisList && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                    syncDone = true;
                                }
                                else if (audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                    syncDone = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the flag and file checks run, and
                    // playback states in the cache are left untouched.
                    int trackCount = playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (activity.audioCacheService.contains(path)) {
                                CacheItem dlItem = activity.audioCacheService.getItem(path);
                                if (dlItem.cached) {
                                    if (!activity.cacheFileExists(dlItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(path, false);
                                        syncDone = true;
                                    }
                                }
                                else if (dlItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cacheFileExists(dlItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);  // mark as not downloaded
                                    }
                                    syncDone = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // The result is always a non-null Boolean, which onPostExecute unboxes.
            return new Boolean(syncDone);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The cast is always to a non-null Boolean, because doInBackground always returns one.
            Boolean syncDone = (Boolean) result;
            // The list is only redrawn when some cache state actually changed.
            if (!isCancelled() && (syncDone)) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter recyclerViewAdapter = activity.recyclerView.getAdapter();
                    if (recyclerViewAdapter != null) {
                        recyclerViewAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken here so that onStart, which always follows onCreate, can register receivers with
        // it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio165045_activity_title);
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id it declares instead of taking
            // one from the stub.
            controls.setInflatedId(-1);
            View controlsView = controls.inflate();
            // A null result hides the stub rather than leaving an empty placeholder.
            if (controlsView == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Set up the play, pause and stop buttons
        //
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

        // Initialize the RecyclerView
        //
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the list, so the RecyclerView can skip measuring itself again
        // on adapter updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the accent color has not been read yet.
        if (accentColor == -1) {
            accentColor = StationNames.getDefaultIndex(this);
        }

        // Restore state if any
        //
        boolean doRefresh = false;
        // doRefresh becomes true when the info dialog was open or a fetch was pending. The reload
        // below then uses a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            doRefresh = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                doRefresh = true;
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
                // The restored title is shown at once, before any service broadcast arrives.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get the start track parameter from the Intent
        //
        Intent intent = this.getIntent();
        // The extras are read only on a first creation, so a rotation does not start the autoplay
        // track a second time.
        if (intent != null && savedInstanceState == null) {
            // -1 means no track should start on its own.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // playlistLoadPending is always false from here, so onCreate never asks for track 0 to
        // start by itself.
        playlistLoadPending = false;
        // When the playlist manager is already loading or expanding, for example across a
        // rotation, no new request is sent. Its result arrives through PlaylistManagerReceiver,
        // which onStart registers.
        if (!Radio165045_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio165045_track_types,
                    R.array.Radio165045_track_files);
            // An expandable list comes from the manager asynchronously and arrives in
            // PlaylistManagerReceiver. A non-expandable one is built from the resource arrays
            // right here.
            if (playlistExpandable) {

                // Reload the saved playlist if it is older than 24 hours, or at once when
                // track info is being restored
                //
                refreshNeeded = true;
                loadPlaylist((!showingTrackInfo && !doRefresh) ? 86400000L : 0L);
            }
            else {

                // Build the playlist from the module's resources
                //
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio165045/radio_playlist_404187_432666_165045";
                // fromResources returns the builder the remaining settings are applied to. The
                // name, source, repeat mode and id match refreshPlaylist's expander.
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Radio165045_track_files,
                        R.array.Radio165045_track_titles,
                        R.array.Radio165045_track_descriptions,
                        R.array.Radio165045_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = this.getClass().getName();
                playlist = resourceBuilder.build();
                // The service is usually not bound yet at this point, so this normally only
                // attaches the adapter. Autoplay then waits for onServiceConnected.
                updatePlaylistView();
            }
        }
        else {

            // The playlist is being loaded or expanded
            //
            if (savedInstanceState == null) {
                // Without saved state the expandable flags are worked out fresh. With saved state
                // they were already restored above.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio165045_track_types,
                        R.array.Radio165045_track_files);
            }
            // A running expand shows the busy refresh action. If the menu does not exist yet, the
            // request waits in startProgressWhenReady.
            if (Radio165045_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Ensure the volume keys control music playback even if music is not currently playing
        //
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the initial display rotation
        //
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks for the toolbar theme's colors until onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog builds each id once through this method and reuses it until removeDialog.
        // onPrepareDialog runs on every show, which is where the content is filled in and the
        // fetch is started.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factoryInflater = LayoutInflater.from(this);
                // Inflated without a parent, because the AlertDialog attaches it through setView.
                trackInfoView = factoryInflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Clearing showingTrackInfo stops onSaveInstanceState from storing the
                            // scroll position. It also stops the next onCreate from reloading the
                            // playlist at once.
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            case DIALOG_TRACK_INFO_GETTING:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog interrupts the fetch and removes the dialog, so
                // it is built afresh next time. With no task running, cancelling only dismisses
                // it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_GETTING);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With sharing shown, the share item is pinned to the toolbar with its icon. Otherwise it
        // is removed from the menu altogether.
        if (shareMenuVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable lists. Once it is removed, refreshMenuItem
        // is null, so updateRefreshAction waits until a menu holds the item.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // This completes a busy refresh requested before the menu existed, for example from
            // onCreate while the manager was already expanding.
            if (startProgressWhenReady) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again into the same layout that onCreate used.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Any running info fetch is cancelled, and its item and the service reference are dropped.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {

            case R.id.goto_current_track:
                // This item only shows the no_current_track toast and never scrolls the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before the refresh so the rebuilt list scrolls back
                // to the same row.
                savePlaylistState();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The repeat items count as handled only when a playlist exists. Otherwise they fall
            // through to the superclass.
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
                // The share text comes from the service's current title and URL while the service
                // is active. Otherwise it comes from the playlist's current item, and finally from
                // the station name. A title equal to the "no track" string is left out.
                String nowPlayingText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasShareableUri()) {
                        // For example, a formatted title followed by a space and the URL. With no
                        // title the URL stands alone.
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                }
                Intent txtintent = new Intent(android.content.Intent.ACTION_SEND);
                txtintent.setType("text/plain");
                txtintent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText); // Add data to the intent, the receiving app will decide what to do with it.
                startActivity(txtintent);
                handled = true;
                break;

            // The shuffle items do not set handled, so the superclass is still asked, and its
            // answer is what the method returns.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent whichever playlist the service is playing.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        // An unhandled item returns whatever the superclass reports.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save the current position in the list
        //
        savePlaylistState();
        // configChanging is set again in onRetainCustomNonConfigurationInstance when the activity
        // is being recreated.
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case DIALOG_TRACK_INFO:
                // Each section (artist, album, year, stream status, description) is hidden
                // together with its heading and separator line when its value is null or empty. An
                // empty title shows track_has_no_title instead.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    // The artist block below is repeated for album, year, stream status and
                    // description, each with its own heading and separator ids.
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View separatorView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    separatorView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    separatorView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // This section shows the status and listener lines that setStreamTrackInfo
                    // builds. Every other path sets it to an empty string, so it is hidden for
                    // files.
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    separatorView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved scroll position is only restored when a description is
                            // showing, since that is the part that scrolls.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted because the text was just set and the view
                                // has not been laid out yet. A scroll before layout would be
                                // limited to the old content height.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_TRACK_INFO_GETTING:

                // Start getting the track info
                //
                AudioItem item = pendingItem;
                if (item != null) {

                    if (item.type.isLiveStream()) {

                        // Fetch the stream info unless this URL is the last bad one
                        //
                        final String html = item.uri;
                        if (isDifferentFromLastBad(html)) {
                            pendingItem = item;
                            // The listener carries the item, so the result is shown with the title
                            // and description of the track that was asked for.
                            StreamInfoListener callback = new StreamInfoListener(this, item);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(html);
                        }
                        else {
                            // A URL equal to lastBadHtml skips the network fetch, and the dialog
                            // opens at once with no stream info.
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        TrackInfoListener callback = new TrackInfoListener(this, item);
                        // Assets are read through an AssetFileDescriptor from the package. Other
                        // items go to FileInfoTask with their URI.
                        if (item.isAsset()) {
                            MetadataLoader loader = new MetadataLoader(callback);
                            infoTask = loader;
                            try {
                                String path = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder when one is set.
                                // For example, folder "music" and url "a.mp3" give "music/a.mp3".
                                if ((folder != null) && !("".equals(folder))) {
                                    path = folder + "/" + path;
                                }
                                // openFd throws for an asset stored compressed in the package, and
                                // that case lands in the catch just like a missing file.
                                AssetFileDescriptor fd = getAssets().openFd(path);
                                loader.execute(fd);
                            }
                            catch (IOException e) {
                                // On failure the task is dropped and the dialog shows the item's
                                // own title and description.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                final Handler handler = this.handler;
                                if (handler != null) {
                                    handler.post(new ItemInfoRunnable(this, item));
                                }
                            }
                        } else {
                            FileInfoTask fileInfoTask = new FileInfoTask(callback);
                            infoTask = fileInfoTask;
                            fileInfoTask.execute(item.uri);
                        }
                    }
                }
                else {
                    // With no pending item, dialog 3 is closed and a toast says that no track
                    // info could be got; it is posted rather than shown during dialog preparation.
                    final Handler handler = this.handler;
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults can be empty when the request is interrupted, hence the length check before
        // element 0 is read. Codes 1 to 3 are the ringtone types used as request codes by
        // setRingtoneWithPermission.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every code, including ones passed to the superclass.
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on return. An EXPANDED status starts a new expand,
        // and a SAVED status starts a load. Any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio165045_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // 86,400,000 ms is 24 × 60 × 60 × 1000, one day, passed as the maximum age of the
                // saved list.
                loadPlaylist(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change. onPause clears
        // the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // When a fetch is still pending, the item is stored so that onCreate can restore it and
        // reload the playlist at once.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // Every key here must match the one read in onCreate, including "LastBad7Html".
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while the dialog is showing.
        // Otherwise no TrackInfoScrollY is stored, and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again from preferences each time the screen becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);
        // The service is bound only once. serviceBindRequested covers the gap between bindService
        // and onServiceConnected. PLAYER_TYPE 3 is the same value this class writes into
        // audioService.playerType everywhere.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.dorvavia.Disco.Radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Unlike the player binding, this one has no requested flag. cacheBound turns true only
        // when cacheConnection connects.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up to receive broadcasts
        //
        if (audioReceiver == null) {
            // Each receiver is created and registered only while its field is null. onStop
            // unregisters and nulls each one, so every start and stop pair registers exactly once.
            // LocalBroadcastManager only delivers broadcasts sent within this app.
            IntentFilter broadcastFilter = new IntentFilter("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.dorvavia.Disco.Radio.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, broadcastFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, broadcastFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.dorvavia.Disco.Radio.Radio165045.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.dorvavia.Disco.Radio.Radio165045.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.dorvavia.Disco.Radio.Radio165045.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.dorvavia.Disco.Radio.Radio165045.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.dorvavia.Disco.Radio.Radio165045.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, broadcastFilter);
            }
        }

        // If the service is preparing or playing media then update the UI elements that
        // show playing time and playing song.
        //
        updateNowPlayingState();
    }

    @Override
    protected void onStop() {
        // The order below reverses onStart: save, cancel the sync, unbind both services,
        // unregister the receivers, then stop the timers and clear the views.
        super.onStop();
        // The playlist is saved on leaving unless the manager is already saving or expanding, so
        // two writes of the same file don't overlap.
        if (playlistExpandable && !Radio165045_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Get rid of old cache sync task if any.
        //
        if (cacheSyncTask != null) {
            // cancel(true) makes isCancelled() true, which ends the sync loop at the next track.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service and stop receiving broadcasts while stopped
        //
        if (serviceBound) {
            unbindService(playerConnection);
            // serviceBindRequested is reset together with the binding so the next onStart binds
            // again.
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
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

        // The blink and the updater stop with the screen; playerConnection starts them again on
        // the next start.
        stopBlinking();
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // These views are looked up again on next use. A null trackTitleView also lets the next
        // state update set the title.
        trackTitleView = null;
        progressBar = null;
        // Ends any busy refresh display and clears startProgressWhenReady, so a hidden screen does
        // not replay it in a later menu.
        collapseRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int darkThemeColor) {
        // -1 means no swatch color, and the controls keep their background.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            // Give the player controls the toolbar color
            //
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(darkThemeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Handle play button
            //
            if (id == R.id.play) {
                // Play always hands this activity's list to the service first, even when the
                // service held another one, so the press switches playback to this list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The track is the playlist's current index, or 0 when there is no playlist.
                    int playingTrack = 0;
                    if (playlist != null) {
                        playingTrack = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", playingTrack);
                    // The PLAYER_TYPE extra repeats the value written into audioService.playerType
                    // just above.
                    intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }

            // Handle pause button
            //
            else if (id == R.id.pause) {
                // Pause and stop are sent whichever list the service is playing.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }

            // Handle stop button
            //
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }

            // Handle previous button
            //
            else if (id == R.id.prev) {
                // When the service plays another list, previous and next only move this list's
                // selection and redraw it, without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                        if (recyclerViewAdapter != null) {
                            recyclerViewAdapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }

            // Handle next button
            //
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                        if (recyclerViewAdapter != null) {
                            recyclerViewAdapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }

            // Handle shuffle indicator
            //
            else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }

            // Handle repeat indicator
            //
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast
                // at each step. Without a playlist, the cycle starts from OFF.
                Playlist.RepeatMode rpt = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (rpt) {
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
    }

    // Handle a track context menu selection
    //
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items from onCreateTrackContextMenu carry the track number as item id and the action as
        // group id: 6 is track info, 1 to 3 are the sound types and 4 is share. Groups 11 to 19
        // act on downloads and playback. An item id of -1 carries no track and goes straight to
        // the superclass.
        int trackNumber = item.getItemId();
        if (trackNumber != -1) {
            switch (item.getGroupId()) {

                // Show Track Info for a URL or local file
                //
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackNumber);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The item is stored before showDialog, because onPrepareDialog starts
                            // its fetch from pendingItem.
                            pendingItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_GETTING);
                        }
                    }
                    return true;

                case 1:
                    // Setting a sound needs two grants in turn: WRITE_SETTINGS first, through the
                    // settings screen, then WRITE_EXTERNAL_STORAGE inside
                    // setRingtoneWithPermission.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, trackNumber);  // async, with dialogs
                        } else {
                            requestWriteSettingsPermission(1, trackNumber);
                        }
                        return true;
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, trackNumber);  // async, with dialogs
                        } else {
                            requestWriteSettingsPermission(2, trackNumber);
                        }
                        return true;
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, trackNumber);  // async, with dialogs
                        } else {
                            requestWriteSettingsPermission(3, trackNumber);
                        }
                        return true;
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackNumber);
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                // When the built text is empty, the station name is used instead,
                                // as in the options-menu share.
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText); // Add data to the intent, the receiving app will decide what to do with it.
                            }
                            else {
                                Toast.makeText(Radio165045.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Radio165045.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;

                // Download the track and play it when the download is done
                //
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackNumber);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator.
                            // PendingIntent matching ignores extras, so with a shared code and
                            // flags 0 a later tap would get back the earlier PendingIntent, still
                            // holding the earlier track index.
                            int requestCode = IdGenerator.next();
                            Playlist p = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", trackNumber);
                            playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
                            if (p != null) {
                                playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_ID", p.id);
                            }
                            // The manager prefix lets the service address this module's playlist
                            // manager when the download finishes.
                            playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio165045_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TITLE", title);
                            }
                            // The file name must match the one used by loadPlaylist and
                            // savePlaylist, so the load intent reads the list that TRACK_INDEX and
                            // PLAYLIST_ID refer to.
                            Intent loadIntent = Radio165045_PlaylistManager.createLoadIntent(this, "Radio165045_playlist.json");
                            PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingPlayIntent != null) {
                                if (audioCacheService != null) {
                                    // The cache service is told to download the item with the play
                                    // PendingIntent. When the service is not bound, the same
                                    // request goes out as a DOWNLOAD intent with AUTOPLAY set.
                                    audioCacheService.download(audioItem.uri, false, true, pendingPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                            return true;
                        }
                    }
                    break;

                // Ask the cache service to download the track
                //
                case 12:
                    // Live or non-downloadable items fall through to the final return true without
                    // enqueuing anything.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackNumber);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri);
                                return true;
                            } else {
                                Intent downloadIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                                return true;
                            }
                        }
                    }
                    break;

                // Cancel a download in progress
                //
                case 13:
                    // Cancelling a download needs the bound cache service. There is no intent
                    // fallback here.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(trackNumber);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;

                // Play the selected track
                //
                case 14:
                case 15:
                    playTrack(trackNumber);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;

                case 16:
                    // Pause and stop are only sent when the service is playing this playlist and
                    // the track is selectable. Otherwise nothing is sent.
                    if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(trackNumber))) {
                        audioService.playerType = 3;
                        audioService.setAutoPlayOnLoad(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                    break;

                // Stop follows the same rule as pause: this list must be playing, and the track
                // must be its current one.
                case 17:
                    if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(trackNumber))) {
                        audioService.playerType = 3;
                        audioService.setAutoPlayOnLoad(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                    break;

                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean cleared = false;
                        // On this list, the service's current item is cleared as well as the
                        // track's stored progress. On any other list only the cached progress is
                        // reset to 0.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(trackNumber))) {
                            audioService.playerType = 3;
                            audioService.setAutoPlayOnLoad(false);
                            audioService.replay();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(trackNumber), 0);
                            }
                            cleared = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackNumber), 0);
                            cleared = true;
                        }
                        if (cleared) {
                            RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                            if (recyclerViewAdapter != null) {
                                recyclerViewAdapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                // Delete a download from the cache
                //
                case 19:
                    // Deleting works with or without the bound cache service; without it, a DELETE
                    // intent carries the item's URI.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackNumber);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                                return true;
                            } else {
                                Intent deleteIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                    }
                    break;

                // Group ids that are not handled here go to the superclass.
                default:
                    return super.onContextItemSelected(item);
            }
            // Cases that break land here and still return true. A disabled action or a missing
            // track is therefore consumed without doing anything.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    // Handle click on list track - plays the indicated track
    //
    @Override
    public void onItemClick(int trackNumber) {
        // Negative track numbers are ignored.
        if (trackNumber < 0) {
            return;
        }
        playTrack(trackNumber);
        getEventName();
        getActivityTitleForAnalytics();
    }

    // Builds the context menu for a track
    //
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackNumber) {
        // Items are only added for a valid index, and the track info item only when the item
        // itself exists. The ringtone item also requires hasTelephony(), matching the refusal in
        // startSetRingtone.
        if ((playlist != null) && (playlist.isValidIndex(trackNumber))) {
            AudioItem item = playlist.getItem(trackNumber);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackNumber, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, trackNumber, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackNumber, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackNumber, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackNumber, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // "material" is passed as given to the shared ParentChecker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        // audio_main must provide the recycler, the music_controls stub, the control buttons and
        // contentAdLayout, since onCreate looks them all up after this layout is set.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // The settings screen's result code is not used; canWriteSettings() is asked again
        // instead. The flow moves on to the storage permission step only when that now returns
        // true and both pending fields are still set.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestType != -1) && (pendingRequestIndex != -1)) {
                    setRingtoneWithPermission(pendingRequestType, pendingRequestIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the same string as the toolbar title set in onCreate.
        return getString(R.string.Radio165045_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a resource array rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Ringtone service result receiver
    //
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both registered actions are matched, but neither leads to any change on screen.
            if (!"com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dorvavia.Disco.Radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // audioService binding code
    //
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service object is taken from the binder's serviceRef, so it is the same instance
            // that the intents sent to audioService.getClass() reach.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // updateNowPlayingState and the blink check below need audioService set first. Before
            // this point both do nothing.
            serviceBound = true;
            isLiveStreamModule();
            updateNowPlayingState();
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            // If a playlist is loaded, but the audio service doesn't have it, then set it into
            // the service
            //
            if ((playlist != null) && (audioService != null)) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this activity's list.
                if ((svcPlaylist == null) || (svcPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // Auto-play on load follows isCacheEnabled(), which is false here, so handing
                    // over the list never starts playback by itself.
                    audioService.setAutoPlayOnLoad(isCacheEnabled());
                }
                else {

                    // Use the service's playlist if it is the same list
                    //
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        // Adopting the service's instance means the index and modes changed by the
                        // service show up here and in the adapter without copying.
                        playlist = svcPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlayOnLoad(isCacheEnabled());
                        isCacheEnabled();
                        AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(svcPlaylist);
                        }
                    }
                }
                isCacheEnabled();
                // Autoplay takes precedence over playlistLoadPending. The early return keeps track
                // 0 from being started right after it.
                if (autoPlayTrack >= 0) {
                    // The autoplay track is played against whichever list was settled above, the
                    // activity's own or the adopted service instance.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistLoadPending = false;
                    return;
                }
                if (playlistLoadPending) {
                    playTrack(0);
                    playlistLoadPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    // audioCacheService binding code
    //
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cache file names are set as soon as the service is connected, before any cache
            // lookup is made through it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.prefetch("Radio165045_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio165045.this;
            cacheSyncTask.execute();
            isCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clearing cacheBound here lets the next onStart bind the cache service again.
            cacheHandle = null;
            isCacheEnabled();
        }
    };

    /**
     * Hands a live stream's info to showTrackInfo together with the item it was asked for, and
     * keeps the page text of some errors.
     */
    static final class StreamInfoListener implements StreamInfoTask.ResultListener {
        final Radio165045 radio;
        final AudioItem item;

        StreamInfoListener(Radio165045 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onResult(StreamInfo shoutcastInfo) {
            // A successful result is passed on with the requested item. showTrackInfo then posts
            // the dialog work to the UI handler.
            radio.showTrackInfo(item, shoutcastInfo);
        }

        @Override
        public final void onError(String html, int errorCode) {
            switch (errorCode) {
                // Only codes -3 and -1 store the html; other codes keep the previously stored value.
                case StreamInfoTask.ERROR_NO_SERVER:
                case StreamInfoTask.ERROR_NOT_STATS_PAGE:
                    radio.lastBadHtml = html;
                    break;
                case StreamInfoTask.ERROR_TIMEOUT:
                default:
                    // don't cache html in these cases
                    break;
            }
        }
    }

    /**
     * Replaces dialog 3 with dialog 2, filled from the fetched track info.
     */
    static final class TrackInfoListener implements TrackInfoCallback {
        final Radio165045 radio;
        final AudioItem item;

        TrackInfoListener(Radio165045 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {

            // clear dialog
            radio.removeDialog(DIALOG_TRACK_INFO_GETTING);
            radio.infoTask = null;

            // set field values
            radio.trackInfoTitle = item.title;

            // A null trackInfo empties artist, album and year rather than leaving the previous
            // track's values showing.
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

            // The shoutcast field is always cleared for this kind of item.
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            // New info always opens scrolled to the top, as it does for streams.
            radio.trackInfoScrollY = 0;

            // show dialog
            radio.showingTrackInfo = true;
            radio.pendingItem = null;
            radio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Same display as the track info callback, but with no lookup result: only title and
     * description come from the item. Posted when the asset cannot be opened.
     */
    static final class ItemInfoRunnable implements Runnable {
        final Radio165045 radio;
        final AudioItem item;

        ItemInfoRunnable(Radio165045 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void run() {

            // clear dialog
            radio.removeDialog(DIALOG_TRACK_INFO_GETTING);
            radio.infoTask = null;

            // set field values
            radio.pendingItem = null;
            radio.trackInfoTitle = item.title;
            // Cleared so fields from a previously shown item do not carry over.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.trackInfoScrollY = 0;

            // show dialog
            radio.showingTrackInfo = true;
            radio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Reports a failed track info lookup, posted when no item is pending.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Radio165045 radio;

        TrackInfoErrorRunnable(Radio165045 radio) {
            // Only the activity is kept, since the message does not depend on any item.
            this.radio = radio;
        }

        @Override
        public final void run() {
            // remove wait dialog if necessary
            radio.removeDialog(DIALOG_TRACK_INFO_GETTING);
            // Dialog 3 is removed first so the toast is not hidden behind it.
            Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
        }
    }
}
