/*
 * Shows one radio playlist in a list with play, pause and stop controls, and drives playback
 * through a bound AudioService while an AudioCacheService tracks each row's download state. The
 * playlist is built straight from resource arrays, or, when those arrays make it expandable,
 * loaded or expanded by the Radio76625_PlaylistManager service, which hands the result back
 * through its static current playlist and a local broadcast. Both services are bound and the three
 * broadcast receivers registered in onStart, and all are released in onStop, so code that uses
 * audioService or audioCacheService must cope with them being null until a connection callback has
 * run. The playlist field is the shared state: the adapter, the service, CacheSyncTask and the
 * menus all read it, and isPlayingPlaylist decides whether service events concern this screen.
 * Track details are fetched on demand behind a progress dialog and shown in a managed dialog whose
 * contents survive recreation through the saved instance state.
 */
package com.dorvavia.Disco.Radio;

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
import android.support.v7.app.AlertDialog;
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

public class Radio76625 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean trackingEnabled = true;

    /**
     * Index of the station whose name is used in shared text when no track can be described; -1
     * means unset, and onCreate replaces it with StationNames' default index.
     */
    int stationId = -1;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * under the "material" theme.
     */
    private static final AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

    /**
     * Obtained in onCreate. onStart registers the receivers below through it and onStop
     * unregisters them, so broadcasts reach them only while the activity is started.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * True from the cache connection callback until onStop; it guards both the bind in onStart and
     * the unbind in onStop.
     */
    private boolean audioCacheBound = false;
    private CacheSession pendingTask;

    /**
     * Last text given to setTrackTitle. It is saved as StatusText so the title can be restored
     * after recreation, and it is compared with the no_track string when playback stops.
     */
    private String statusText;
    private TextView trackTitleView;
    /**
     * Ringtone type (1 ringtone, 2 notification, 3 alarm) and playlist row waiting on a permission
     * answer; -1 in either means nothing is pending. Both are reset once the request is settled or
     * refused.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;

    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Tint for the controls and their text. applyColorTheme overwrites both colors, and onCreate
     * calls it before anything is shown.
     */
    private int themeColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    private int toolbarSwatchColor;
    /**
     * serviceBound is set by the connection callback. serviceBinding is set as soon as bindService
     * is called, so onStart does not bind a second time while the first bind is still pending.
     * onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * False by default: the context menu adds and acts on the ringtone, notification and alarm
     * entries only while the matching flag is true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Phase of the paused-time blink; the blinker runnable applies it and then flips it.
     */
    private boolean blinkVisible = false;
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Row to start playing once both the playlist and the service are ready. It is taken from the
     * AutoPlayTrack extra on a fresh launch; -1 means none, and it is cleared after the first
     * attempt.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand
     * rather than one built directly. It also decides whether onStop saves the list and whether
     * onRestart reloads it.
     */
    private boolean playlistExpandable;
    private Playlist playlist;
    /**
     * When true and autoPlayTrack is -1, the first row is played once the playlist and the service
     * meet; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    private boolean configurationChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * needRefresh keeps the refresh item in the options menu. startProgressWhenReady asks
     * onCreateOptionsMenu to show the refresh progress, because that progress was requested before
     * the menu existed.
     */
    private boolean needRefresh;
    /**
     * Track-info dialog state. onPrepareDialog renders these fields and onSaveInstanceState stores
     * them, so the dialog reopens with the same text after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoDescription;
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    /**
     * Lookup started for the progress dialog; it is cancelled when that dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose details are being fetched. It is saved as GettingTrackInfo so a recreated
     * activity restarts the lookup.
     */
    AudioItem pendingItem;
    private View trackInfoView;
    /**
     * Set from the stream lookup's error callback and compared by isNewHtml before a new lookup
     * starts. It is volatile so the write is visible to the main thread on whichever thread the
     * callback runs.
     */
    volatile String lastBadHtml;

    /**
     * Both references are taken from the binders in the connection callbacks and stay null until
     * then.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Latest cache sync. Each new run replaces this field, and onStop cancels the run it holds.
     */
    private CacheSyncTask cacheSyncTask;


    /**
     * Receives the playback service once bindService succeeds and aligns it with this screen's
     * playlist before any autoplay runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder carries a reference to the service object, so the calls below go straight
            // to the service instance rather than through intents.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            // Title, time and buttons are refreshed first; refreshPlaybackUi does nothing unless
            // the service is already on this playlist.
            refreshPlaybackUi();

            // A pause that happened while the activity was away is shown by starting the time
            // blink again.
            if ((audioService != null) && isPlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                if (blinker != null)
                    blinker.start();

            // The service may be playing a different playlist.
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    // The service holds the same playlist, so the activity adopts the service's
                    // instance: current index and playback state are then shared, and the adapter
                    // is pointed at that instance.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlayOnLoad(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // The service has no playlist, or an empty one, so it is given this one. A
                    // non-empty service playlist that is a different list is left alone here.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlayOnLoad(false);
                }
                // Autoplay waits until this point because playTrack needs the service. A pending
                // row from the launch intent wins over autoPlayPending, and both are consumed so
                // that a reconnect does not replay.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        public final void onServiceDisconnected(ComponentName className) { serviceBound = false; }
    };


    /**
     * Receives the cache service, points it at its data files and starts a sync of the list rows
     * against the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            audioCacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.prefetch("Radio76625_cache.dat");
            // The sync also runs in refreshAdapter, because either the playlist or the cache
            // service may arrive first and the task needs both.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        public final void onServiceDisconnected(ComponentName className)
        {
            audioCacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Drives the blinking time display while playback is paused; each tick flips currentTimeView
     * between visible and invisible. When playback prepares, plays or stops, the blinker is
     * stopped and the view is made visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public final void run()
        {
            // Ticks that arrive before the time view has been looked up do nothing.
            if (currentTimeView == null)
                return;

            currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    } );
    /**
     * Polls the service once a second while it plays. Each run shows the position and reposts
     * itself only if isPlaying is still true, so pausing or stopping ends the loop without an
     * explicit removal.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run()
        {
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                int position = audioService.getCurrentPosition();
                // A position of -1 from the service means there is none, and the time then reads
                // 0:00.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
            {
                int position = audioService.getCurrentPosition();
                if (position != -1)
                    setCurrentTime(TimeFormatter.format(position));
                else
                    setCurrentTime("0:00");

                if (audioService.isPlaying())
                    currentTimeView.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Builds the share line for an item: the title, then album, artist and year in parentheses,
     * then a shareable URI, all placed into the listening_to string. For title "Night Set", no
     * album, artist "Crew" and year "2001", the text becomes "Night Set (Crew, 2001)". When album,
     * artist and year are all empty, no parentheses are added.
     */
    private String describeNowPlaying(AudioItem item)
    {
        // A null item still gives the listening_to text, with an empty title.
        if (item == null)
            return getString(R.string.listening_to, "");

        String title = item.title;
        if ((title == null) || (title.length() < 1))
        {
            // No title. Use the filename or URI.
            title = "";
            // Items without a title fall back to their URI and get neither the metadata suffix nor
            // the appended URI.
            if ((item.uri != null) && (item.uri.length() > 0))
                title = item.uri;
        }
        else
        {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean haveAlbum = ((album != null) && (album.length() > 0));
            boolean haveArtist = ((artist != null) && (artist.length() > 0));
            boolean haveYear = ((year != null) && (year.length() > 0));
            if (haveAlbum || haveArtist || haveYear)
            {
                title += " (";
                if (haveAlbum)
                {
                    title += album;
                    if (haveArtist)
                        title += ", " + artist;
                    if (haveYear)
                        title += ", " + year;
                }
                else if (haveArtist)
                {
                    title += artist;
                    if (haveYear)
                        title += ", " + year;
                }
                else if (haveYear)
                    title += year;
                title += ")";
            }

            // The URI is appended only when the item allows it, separated by one space from any
            // text before it.
            if (item.hasShareableUri())
            {
                if (title.length() > 0)
                    title = title + " ";
                title = title + item.uri;
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Sets a ringtone, notification or alarm sound from a playlist row once storage write
     * permission is held. The type is 1, 2 or 3 and doubles as the permission request code, so
     * onRequestPermissionsResult can tell from the code which sound to set and can read the row
     * from pendingPermissionItem.
     */
    private void setRingtoneWithPermission(int type, int item)
    {
        // Stored before asking, because the answer arrives later, in onRequestPermissionsResult or
        // through the rationale dialog.
        pendingPermissionRequest = type;
        pendingPermissionItem = item;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform says a rationale should be shown, a confirm dialog explains first
            // and only OK goes on to the request; Cancel or dismissal clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int choice)
                        {
                            switch (choice)
                            {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio76625.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionRequest = -1;
                            pendingPermissionItem = -1;
                        }
                    }
                );
            }
            else
                ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            // Without permission the method stops here, and setting the sound is left to the
            // permission callback.
            return;
        }

        // Permission is already held, so the type is mapped to its RingtoneManager constant and
        // the sound is set now. Types other than 1 to 3 fall through and only clear the pending
        // values.
        switch (type)
        {
        case 1:
            setRingtone(item, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setRingtone(item, RingtoneManager.TYPE_ALARM);
            break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the largest age
     * in milliseconds the file may have. The answer comes back to PlaylistManagerReceiver as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and PLAYLIST_NOT_LOADED starts an expansion.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio76625.PlaylistManager.action.LOAD", null, this, Radio76625_PlaylistManager.class);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76625_playlist.json");
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Ends a lookup and shows its result. The task and the pending item are cleared first, so a
     * save during the switch does not restart the lookup. The dialog work is posted to uiHandler
     * so that it runs on the main thread, whatever thread delivered the result.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        trackInfoTask = null;
        pendingItem = null;
        if (uiHandler == null)
            return;

        uiHandler.post(new Runnable() {
            public final void run()
            {
                // The progress dialog is removed rather than dismissed, so onCreateDialog builds a
                // fresh one the next time a lookup starts.
                removeDialog(3);

                setTrackInfo(item, info);
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(2);

                isNewHtml(item.uri);
            }
        });
    }

    /**
     * Fills the dialog fields from an item and optional stream statistics. With no info, or the
     * shared empty StreamInfo, only the title is set and the statistics text is blank. Otherwise
     * the stream's song title follows the item title after a blank line, and the statistics become
     * five lines: status, current and unique listeners, peak, maximum and bitrate. Artist, album
     * and year are always blanked here, so their dialog rows stay hidden.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info)
    {
        // Identity check: the instance returned by StreamInfo.empty() counts as no information.
        if ((info == null) || (info == StreamInfo.empty()))
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        else
        {
            String eol = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0)
                trackInfoTitle = item.title + eol + eol + info.getSongTitle();
            else
                trackInfoTitle = item.title;

            // Any non-zero status reads as online.
            String onlineText = (info.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            String listenerText = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            String peakListenerText = getString(R.string.metadata_peak_listeners, info.peakListeners);
            String maxListenerText = getString(R.string.metadata_max_listeners, info.maxListeners);
            String bitrateText = getString(R.string.metadata_bitrate, info.bitrate);
            trackInfoShoutcast = onlineText + eol + listenerText + eol + peakListenerText + eol + maxListenerText + eol + bitrateText;
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows a two-button confirm dialog. OK and Cancel share one listener, which tells them apart
     * by the button code it receives; back or an outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                                        .setMessage(message)
                                        .setPositiveButton(android.R.string.ok, listener)
                                        .setNegativeButton(android.R.string.cancel, listener)
                                        .setOnCancelListener(cancelListener)
                                        .create()
                                        .show();
    }

    /**
     * The pause button shows only when the service is playing and is on this playlist; in every
     * other case the play button shows. The buttons are looked up lazily because the controls come
     * from an inflated stub.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean we_is_playing = (isPlaying && isPlayingPlaylist());

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility((we_is_playing) ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility((we_is_playing) ? View.VISIBLE : View.GONE);
    }

    /**
     * True for a non-null URL that differs from lastBadHtml. When it is false, onPrepareDialog
     * skips the network lookup for a live stream.
     */
    private boolean isNewHtml(String url) { return ((url != null) && (!url.equals(lastBadHtml))); }

    /**
     * Asks the user to grant the write-settings permission through the system settings screen for
     * this package. The screen is started with request code 50, and onActivityResult resumes the
     * pending ringtone request if the permission was granted. Cancel or dismissal clears the
     * pending values.
     */
    private void requestWriteSettingsPermission(final int type, int item)
    {
        pendingPermissionRequest = type;
        pendingPermissionItem = item;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int choice)
                {
                    switch (choice)
                    {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dorvavia.Disco.Radio"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public final void onCancel(DialogInterface dialog)
                {
                    pendingPermissionRequest = -1;
                    pendingPermissionItem = -1;
                }
            }
        );
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's playlist, which can
     * be separate objects. It then stores the mode name under PLAYLIST_MODE, where getPlaylistMode
     * reads it back. No toast appears for null or empty text, which is what the options menu
     * passes.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        SharedPreferences preferences = getPlaylistPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getPlaylistMode call made right after sees the
                // new value.
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0))
            showToast(toastText);
    }

    /**
     * Follows the same pattern for repeat mode: the service gets it through its setter, the
     * activity's playlist gets it directly, and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences preferences = getPlaylistPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0))
            showToast(toastText);
    }

    /**
     * True only when the cache service is bound and the file it maps the name to exists on disk; a
     * null or empty name, or no cache service, gives false. CacheSyncTask passes cache file names
     * here.
     */
    private boolean cacheItemExists(String uri)
    {
        boolean found = false;
        if ((audioCacheService != null) && (uri != null) && (uri.length() > 0))
        {
            File file = new File(audioCacheService.getFilePath(uri));
            if (file.exists())
                found = true;
        }
        return found;
    }

    // Keeps the service on this playlist and carries over its current track and state.
    private void fixPlaylist(Playlist newPlaylist)
    {
        // Nothing to reconcile without a service or a new list.
        if ((audioService == null) || (newPlaylist == null))
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.ensureInitialized();
            // Callers assign the new list to playlist before calling, so this compares the
            // service's list with the new one, and equal lists need no index recovery.
            if (!servicePlaylist.isEqualTo(playlist))
            {
                // When the service holds a different playlist, it is left untouched and the new
                // list is not handed over.
                if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    return;

                // The service's current index is kept only while it still points at the item the
                // service is on. Otherwise that item is searched for in the new list, first as an
                // item and then by URI. The result is -1 when the item is absent or the service
                // has no item.
                int index = servicePlaylist.getCurrentIndex();
                if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1)
                            index = newPlaylist.indexOfUri(currentItem.uri);
                    }
                    else
                        index = -1;
                }
                // An index that does not fit the new list leaves that list's current index
                // unchanged.
                if (newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);
            }
            // The playback state is copied whenever the service had a playlist, so the list rows
            // show the right state.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }
        // Reached when the service had no playlist or held the same one; in both cases it now
        // plays from the new list object.
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    /**
     * Reuses one Toast, so quick repeated actions replace its text instead of queuing several
     * toasts; null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if ((text == null) || (text.length() < 1))
            return;
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null)
        {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Colors the playback controls and texts. White acts as a marker meaning the color is derived
     * from the toolbar theme's text color; any other value is used as given. The accent color is
     * derived from the toolbar theme when one is set and otherwise equals the theme color.
     */
    private void applyColorTheme(int includedColor)
    {
        if (includedColor == android.graphics.Color.WHITE)
        {
            int toolbarThemeAttribute = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeAttribute != 0)
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttribute));
        }
        else
            themeColor = includedColor;

        accentColor = themeColor;
        int toolbarThemeAttribute = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (toolbarThemeAttribute != 0)
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeAttribute), themeColor);

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(themeColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(themeColor);

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks, in this order, mounted external storage, a playlist, a valid row, a non-live item
     * and, for ringtones only, a device with telephony, and shows a long toast for the first check
     * that fails. Only when every check passes is SetRingtoneService started with the item, the
     * playlist folder and the type; its outcome is broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int index, int type)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            // getRingtoneTypeName throws for anything but the three RingtoneManager types, so type
            // must be one of them.
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
        else if (playlist == null)
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        else
        {
            AudioItem item = null;
            if (playlist.isValidIndex(index))
                item = playlist.getItem(index);

            if (item == null)
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            else if (item.type.isLiveStream())
            {
                String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
            else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            else
            {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
        }
    }

    /**
     * The time view is looked up once and cached; unlike the title view, onStop does not clear it.
     */
    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Plays a row through the service. It sets the playlist's current index, reads the row's item
     * from the adapter, gives the service this playlist and starts a play intent carrying the row
     * index. Nothing is sent when the adapter has no item for the index or the service is not yet
     * connected. recyclerView must already exist, as it does after onCreate.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        AudioItem item = null;

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if (adapter != null)
            item = adapter.getItem(index);

        if ((item != null) && (audioService != null))
        {
            // The service may be playing some other playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlayOnLoad(false);

            // The action comes from the service and the intent names its class, so the request
            // reaches the same service the activity is bound to.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", index);

            startService(intent);

            // Get new title later
            trackTitleView = null;

            // When not bound, binding with the same intent lets onServiceConnected refresh the UI;
            // when bound, the UI is refreshed now.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                refreshPlaybackUi();
        }
    }

    /**
     * Shows text in the title view and records it in statusText even when the view cannot be found
     * yet, so the text survives a save and restore.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int id = 0;
        switch (type)
        {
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
     * Lowercases the activity type, giving radio_event.
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to expand the playlist from the track resource arrays and
     * save the result to the playlist file. A template with name, source, modes and the class name
     * as id is stored as the manager's current playlist before the intent is sent. The refresh
     * progress stays shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio76625.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio76625_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio76625/radio_playlist_404187_432666_76625";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        // Repeat starts OFF; PlaylistManagerReceiver later carries over the repeat mode of the
        // list being replaced.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio76625_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio76625_track_files);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio76625_track_titles);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio76625_track_descriptions);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio76625_track_types);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76625_playlist.json");
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenu();
    }

    /**
     * Points the list at the current playlist, creating the adapter on first use with this
     * activity as its listener. It then restores the saved scroll row, restarts the cache sync and
     * runs any pending autoplay.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio76625));
        else
        {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // listIndex is written by savePlaybackState; 0 is used when none was saved.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        // A new sync starts on every refresh, since the rows' cache states depend on the list just
        // shown.
        if (audioCacheService != null)
        {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        if ((playlist != null) && (audioService != null))
        {
            // Autoplay starts only when it would not interrupt something: the service must be
            // stopped, or paused on another playlist. If the service is paused on this list, the
            // request is dropped. autoPlayTrack is cleared either way.
            if (autoPlayTrack >= 0)
            {
                boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // Without autoPlayPending there is nothing more to do, and the flag is left as it
                // is.
                if (!autoPlayPending)
                    return;
                boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList))
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Preferences stored under a fixed name, separate from the activity's own getPreferences file
     * that holds scroll and track position.
     */
    private SharedPreferences getPlaylistPrefs()
    {
        return getSharedPreferences("com.dorvavia.Disco.Radio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode: the stored PLAYLIST_MODE name wins, then the playlist's mode,
     * then the service's, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPlaylistPrefs();
        String storedMode = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null)
            mode = Playlist.ShuffleMode.valueOf(storedMode);
        if (mode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, plus the playlist's state name and current index, to the
     * activity's preferences. When no row is fully visible, or the list is empty, the position is
     * stored as 0.
     */
    private void savePlaybackState()
    {
        if (layoutManager == null)
            return;

        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION)
            position = 0;

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", position);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when the service is connected, a playlist exists and the service's list is the
     * same playlist. Broadcast handling, the UI refresh and the play/pause buttons all depend on
     * it.
     */
    private boolean isPlayingPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23, writing system settings needs no runtime grant, so the check passes.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * A missing telephony manager counts as having telephony; only a reported phone type of NONE
     * rules out setting a ringtone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. Before the options menu
     * exists, the request is kept in startProgressWhenReady for onCreateOptionsMenu to replay.
     */
    private void updateRefreshMenu()
    {
        boolean startLater;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        }
        else
            startLater = true;
        startProgressWhenReady = startLater;
    }

    /**
     * Collapses the refresh progress and drops any deferred request.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Redraws title, time and buttons from the service when it is on this playlist. The title is
     * read from the service only when no title view is cached, which is why playTrack and onStop
     * clear it. While the service plays, the progress updater is scheduled one second ahead.
     */
    private void refreshPlaybackUi()
    {
        if ((audioService == null) || !isPlayingPlaylist())
            return;

        if (audioService.hasTrack())
        {
            if (trackTitleView == null)
                setTrackTitle(audioService.getNowPlayingText());
            int position = audioService.getCurrentPosition();
            setCurrentTime((position != -1) ? TimeFormatter.format(position) : "0:00");
            if (audioService.isPlaying() && (currentTimeView != null))
                currentTimeView.postDelayed(progressUpdater, 1000);
        }
        else
            setCurrentTime("0:00");

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Saves the activity's playlist to the playlist file through the manager service; the list is
     * set as the manager's current playlist before the SAVE intent is sent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio76625.PlaylistManager.action.SAVE", null, this, Radio76625_PlaylistManager.class);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76625_playlist.json");
        Radio76625_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A row tap plays that row; negative indexes such as RecyclerView.NO_POSITION are ignored.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index < 0)
            return;

        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. The group id selects the action in onContextItemSelected, and
     * the item id carries the row index. The track-info entry appears only for a real item, the
     * ringtone entry also needs telephony, and the other sound and share entries follow their
     * flags.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if ((playlist == null) || !playlist.isValidIndex(index))
            return;

        AudioItem item = playlist.getItem(index);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (ringtoneAllowed && hasTelephony())
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        if (notificationAllowed)
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        if (alarmAllowed)
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed)
            menu.add(4, index, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio76625_activity_title);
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
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
     * permission is now held and a request is pending, the flow continues to the storage
     * permission step; otherwise the pending values are cleared.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data)
    {
        if (request == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingPermissionRequest != -1) && (pendingPermissionItem != -1))
                    setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionItem);
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(request, result, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the playback control buttons and the shuffle and repeat indicators.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        switch (view.getId())
        {
        case R.id.play:
            // Play hands this playlist to the service and starts the playlist's current row, or
            // row 0 when there is no playlist.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                startIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", index);
                startIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
                startService(startIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            break;
        case R.id.pause:
            if (audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
            break;
        case R.id.stop:
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            break;
        case R.id.prev:
            // Previous and next go through the service only when it is on this playlist. Otherwise
            // only the playlist's own position moves and the list is redrawn, with nothing played.
            if (isPlayingPlaylist())
            {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            break;
        case R.id.next:
            if (isPlayingPlaylist())
            {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            break;
        case R.id.indicator_shuffle:
            // The indicator toggles between SEQUENTIAL and SHUFFLE based on the resolved mode, so
            // a stored preference decides the starting point.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            break;
        case R.id.indicator_repeat:
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist
            // it starts from OFF, so the first tap selects ONE_TRACK.
            switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF)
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
            default:
                break;
            }
            break;
        }
    }

    /**
     * Runs the context menu action chosen for a row. The item id is the row index set in
     * onCreateItemContextMenu, and the group id names the action. Handled groups return true;
     * unknown groups and NO_POSITION go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        if (index == RecyclerView.NO_POSITION)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
        case 1:     // Set as ringtone
            // Each sound choice first needs write-settings access. Without it, the system settings
            // screen opens and the request resumes from onActivityResult.
            if (ringtoneAllowed)
                if (canWriteSettings())
                    setRingtoneWithPermission(1, index);
                else
                    requestWriteSettingsPermission(1, index);
            break;
        case 2:     // Set as notification sound
            if (notificationAllowed)
                if (canWriteSettings())
                    setRingtoneWithPermission(2, index);
                else
                    requestWriteSettingsPermission(2, index);
            break;
        case 3:     // Set as alarm sound
            if (alarmAllowed)
                if (canWriteSettings())
                    setRingtoneWithPermission(3, index);
                else
                    requestWriteSettingsPermission(3, index);
            break;
        case 4:     // Share song
            if (shareAllowed)
            {
                Intent intent = null;
                int errorId = 0;
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem == null)
                        errorId = R.string.error_could_not_get_selected_item;
                    else
                    {
                        // describeNowPlaying wraps its text in listening_to, and the station name
                        // is the fallback when that result is empty.
                        String title = describeNowPlaying(audioItem);
                        if (title.length() == 0)
                            title = getString(R.string.listening_to, StationNames.getName(this, stationId));
                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                    }
                }
                else
                    errorId = R.string.error_no_playlist;

                // Either an error toast shows or the share chooser opens, never both.
                if (errorId != 0)
                    Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                else if (intent != null)
                    startActivity(intent);
            }
            break;
        case 6:     // Track info
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null)
                {
                    audioItem.type.isLiveStream();
                    // The item is kept for onPrepareDialog of the progress dialog, which starts
                    // the lookup.
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            break;
        case 11:    // Download and play
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(index);
                // Download and play applies only to downloadable items that are not live streams.
                if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                {
                    // The platform matches pending intents by intent and request code but not by
                    // extras, so each pending intent here takes its request code from
                    // IdGenerator.next.
                    int requestCode = IdGenerator.next();
                    Playlist servicePlaylist = playlist;
                    String textToPass = audioItem.title;

                    // The play request handed over with the download carries the row, a player
                    // type, the playlist id, the manager's action prefix, the title when there is
                    // one, and a pending intent that reloads the playlist file.
                    Intent serviceIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.PLAY", null, this, AudioService.class);
                    serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", index);
                    serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
                    if (servicePlaylist != null)
                        serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_ID", servicePlaylist.id);
                    serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio76625_PlaylistManager.getActionPrefix());
                    if ((textToPass != null) && (!textToPass.isEmpty()))
                        serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.TITLE", textToPass);
                    Intent loadIntent = Radio76625_PlaylistManager.createLoadIntent(this, "Radio76625_playlist.json");
                    PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                    serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                    if (pendingIntent == null)
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    else
                    {
                        // A bound cache service takes the request directly. Otherwise the same
                        // request goes out as a DOWNLOAD intent with AUTOPLAY set, which also
                        // starts the cache service.
                        if (audioCacheService != null)
                            audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                        else
                        {
                            Intent intent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", true);
                            intent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
            }
            break;
        case 12:    // Queue download
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(index);
                // Queued downloads follow the same split between a direct call and a DOWNLOAD
                // intent, with AUTOPLAY false and no play request.
                if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    if (audioCacheService != null)
                        audioCacheService.enqueueDownload(audioItem.uri);
                    else
                    {
                        Intent intent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false);
                        startService(intent);
                    }
            }
            break;
        case 13:    // Cancel download
            // Cancelling needs the bound cache service; without it the choice does nothing but
            // still returns true.
            if ((playlist != null) && (audioCacheService != null))
            {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null)
                    audioCacheService.cancelDownload(audioItem.uri);
            }
            break;
        case 14:    // Play
        case 15:
            playTrack(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
        case 16:    // Pause
            {
                // Pause and Stop act only on the row the service is currently on in this playlist;
                // for any other row they do nothing.
                boolean isCurrentItem = false;
                if ((playlist != null) && (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()))
                    isCurrentItem = playlist.isCurrentIndex(index);
                if ((audioService != null) && isCurrentItem)
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlayOnLoad(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            break;
        case 17:    // Stop
            {
                boolean isCurrentItem = false;
                if ((playlist != null) && (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()))
                    isCurrentItem = playlist.isCurrentIndex(index);
                if ((audioService != null) && isCurrentItem)
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlayOnLoad(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;
        case 18:    // Stop and reset the cache progress
            if ((audioService != null) && (playlist != null))
            {
                boolean doRefresh = false;
                // For the current row, the service replays and the cache progress is reset. For
                // other rows only the progress is reset, which needs the cache service.
                if ((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlayOnLoad(false);
                    audioService.replay();
                    if (audioCacheService != null)
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                    doRefresh = true;
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setItemProgress(playlist.getUri(index), 0);
                    doRefresh = true;
                }

                if (doRefresh)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                        // Returns early once the list is redrawn; other paths reach the shared
                        // return true below.
                        return true;
                    }
                }
            }
            break;
        case 19:    // Delete download
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null)
                {
                    // Deletion goes directly to a bound cache service, or through a DELETE intent
                    // when none is bound.
                    if (audioCacheService != null)
                        audioCacheService.deleteItem(audioItem.uri);
                    else
                    {
                        Intent intent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the controls and the list, and restores saved dialog and status state. It then
     * starts getting the playlist: from the playlist manager when the arrays are expandable,
     * straight from resources otherwise, or by waiting when the manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio76625_activity_title);

        // The controls layout is inflated into the stub; with NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells the list that its own size does not depend on the adapter
        // contents.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1)
            stationId = StationNames.getDefaultIndex(this);

        boolean trackInfoPending = false;
        // Recreation restores the track-info dialog fields and flags saved by onSaveInstanceState.
        // A saved pendingItem means a lookup was running, and it counts as track info pending.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Autoplay is read from the launch intent only on a fresh start, so recreation after a
        // rotation does not start the track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is not already loading or expanding, this call starts the work.
        // Otherwise the manager's broadcast will deliver the playlist, and only the menu flags are
        // set here.
        if (!Radio76625_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio76625_track_types, R.array.Radio76625_track_files);

            if (playlistExpandable)
            {
                needRefresh = true;

                // needReload is false while the track-info dialog is open or its lookup is
                // pending, and the max age passed is then 0 rather than 24 hours.
                boolean needReload = (!showingTrackInfo && !trackInfoPending) ? true : false;

                // Reload the playlist if it is older than 24 hours.
                long expiration = 86400000;
                if (!needReload)
                    expiration = 0;

                loadPlaylist(expiration);
            }
            else
            {
                // A list that needs no expansion is built synchronously from the four resource
                // arrays and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio76625/radio_playlist_404187_432666_76625";
                expander = expander.fromResources(this, R.array.Radio76625_track_files, R.array.Radio76625_track_titles, R.array.Radio76625_track_descriptions, R.array.Radio76625_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();

                refreshAdapter();
            }
        }
        else
        {
            // After recreation the flags were restored from the bundle and are not recomputed.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio76625_track_types, R.array.Radio76625_track_files);
                needRefresh = playlistExpandable;
            }

            // Shows the refresh progress again for an expansion already in progress.
            if (Radio76625_PlaylistManager.isExpanding(this))
                updateRefreshMenu();
        }

        // Make volume buttons change music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // White asks applyColorTheme to take its colors from the toolbar theme until
        // onToolbarSwatchReady supplies the toolbar text color.
        applyColorTheme(android.graphics.Color.WHITE);
    }

    /**
     * Managed dialogs: id 2 is the track-info dialog and id 3 the progress dialog shown while
     * details are fetched. onPrepareDialog applies the contents of both each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int choice)
                    {
                        // Clearing the flag keeps saved state from reopening the dialog after
                        // recreation.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                })
                .create();
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public final void onCancel(DialogInterface dialog)
                {
                    // Cancelling the progress dialog aborts the lookup and removes the dialog, so
                    // the next lookup gets a fresh one.
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progressDialog;
        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu. Share is kept as an always-shown action only when
     * shareMenuVisible is true, and refresh only when the list can be refreshed. A deferred
     * progress request is replayed here because refreshMenuItem exists only from this point on.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean handled = false;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        MenuItem item;

        if (shareMenuVisible)
        {
            item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                updateRefreshMenu();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, handled);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup so it does not call back into a destroyed activity, drops the
     * service reference and stops the blink timer.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;

        if (blinker != null)
            blinker.stop();

        super.onDestroy();
    }

    /**
     * Handles options menu items. Unhandled ones go to the superclass, and the shuffle items leave
     * handled false so the superclass sees them too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
        case R.id.goto_current_track:
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.refresh:
            {
                handled = true;
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            break;
        case R.id.share:
            {
                handled = true;

                // Share text comes from the service when it has a track: its now-playing text
                // unless that equals no_track, plus a shareable URI. Without a service track, the
                // playlist's current item is described, and the station name is the last fallback.
                String nowPlayingText = "";
                if ((audioService != null) && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
                        nowPlayingText = getString(R.string.listening_to, title);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.hasShareableUri())
                    {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText = nowPlayingText + " ";
                        nowPlayingText = nowPlayingText + audioItem.uri ;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    nowPlayingText = describeNowPlaying(playlist.getCurrentItem());

                if (nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationId));

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.shuffle_mode_off:
            handled = false;
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            handled = false;
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.stop:
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;
        default:
            break;
        }
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
                return true;

            return false;
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The scroll row and the playlist state are saved each time the activity leaves the
        // foreground.
        savePlaybackState();

        configurationChanging = false;
    }

    /**
     * Fills a managed dialog each time it is shown. For id 2, the stored fields are copied into
     * the track-info view; for id 3, the lookup for pendingItem is started.
     */
    @Override
    protected void onPrepareDialog(int dialog, Dialog dlg)
    {
        super.onPrepareDialog(dialog, dlg);

        switch (dialog)
        {
        case 2:
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                // The artist, album, year, statistics and description rows share one pattern:
                // text, divider and heading are shown together when the value is non-empty and all
                // hidden otherwise.
                View line;
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                line = trackInfoView.findViewById(R.id.artist_line);
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                line = trackInfoView.findViewById(R.id.album_line);
                heading = trackInfoView.findViewById(R.id.album_heading);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                line = trackInfoView.findViewById(R.id.year_line);
                heading = trackInfoView.findViewById(R.id.year_heading);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                line = trackInfoView.findViewById(R.id.description_line);
                heading = trackInfoView.findViewById(R.id.description_heading);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable, so it runs
                        // after the text has been laid out.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
            break;
        case 3:
            // pendingItem is null when the dialog is prepared again after its lookup has ended,
            // and the dialog is then removed instead.
            if (pendingItem != null)
            {
                final AudioItem item = pendingItem;
                // Live streams are queried for stream statistics. If isNewHtml rejects the URL,
                // the dialog opens with empty info instead.
                if (item.type.isLiveStream())
                {
                    if (isNewHtml(item.uri))
                    {
                        pendingItem = item;
                        StreamInfoTask.ResultListener eventCallback = new StreamInfoTask.ResultListener() {
                            // The result is shown through showTrackInfo, which posts to the main
                            // thread.
                            public final void onResult(StreamInfo info) { if (uiHandler != null) showTrackInfo(item, info); }

                            public final void onError(String html, int code)
                            {
                                // Only these two error codes keep the returned page
                                if (code == StreamInfoTask.ERROR_NO_SERVER || code == StreamInfoTask.ERROR_NOT_STATS_PAGE)
                                    lastBadHtml = html;
                            }
                        };

                        StreamInfoTask task = new StreamInfoTask(eventCallback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                    else
                        showTrackInfo(item, StreamInfo.empty());
                }
                else
                {
                    pendingItem = item;

                    // Files and assets deliver artist, album and year through this callback, which
                    // closes the progress dialog and opens the details dialog directly.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        public final void onTrackInfo(TrackInfo info)
                        {
                            if (uiHandler == null)
                                return;

                            removeDialog(3);
                            trackInfoTask = null;
                            pendingItem = null;
                            // Title and description come from the item; without track info,
                            // artist, album and year are blanked.
                            trackInfoTitle = item.title;
                            // A null info blanks artist, album and year.
                            trackInfoArtist = (info != null) ? info.artist : "";
                            trackInfoAlbum = (info != null) ? info.album : "";
                            trackInfoYear = (info != null) ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };

                    if (item.isAsset())
                    {
                        MetadataLoader loader = new MetadataLoader(callback);
                        trackInfoTask = loader;
                        try
                        {
                            // Bundled audio files are stored in the playlist's
                            // folder of the assets, if it has one.
                            String uri = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // For example, a folder of music and an item URI of track.mp3 open
                            // music/track.mp3.
                            if ((folder != null) && (!"".equals(folder)))
                                uri = folder + "/" + uri;
                            AssetFileDescriptor fd = getAssets().openFd(uri);
                            loader.execute(fd);
                        }
                        catch (IOException e)
                        {
                            // An asset that cannot be opened still ends the wait: the details
                            // dialog opens with the item's own title and description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (uiHandler != null)
                                uiHandler.post(new Runnable() {
                                    public final void run()
                                    {
                                        showTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                        }
                    }
                    else
                    {
                        // Any other item is read by FileInfoTask from its URI.
                        FileInfoTask task = new FileInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else if (uiHandler != null)
                uiHandler.post(new Runnable() {
                    public final void run()
                    {
                        // The removal is posted, so it runs after the prepare call has returned.
                        removeDialog(3);
                    }
                });
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean showOptions = super.onPrepareOptionsMenu(menu);
        return showOptions;
    }

    /**
     * Request codes 1 to 3 are the ringtone types used by setRingtoneWithPermission, and a grant
     * sets the sound for the saved row. The pending values are cleared whatever the outcome,
     * including for codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int request, String permissions[], int[] grantResults)
    {
        switch (request)
        {
        case 1:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
            break;
        default:
            super.onRequestPermissionsResult(request, permissions, grantResults);
            break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    /**
     * On return from being stopped, an expandable list is brought up to date from the manager's
     * last status: an expanded list is expanded again, and a saved one is reloaded with a 24-hour
     * max age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio76625_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configurationChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores what onCreate restores, under the same keys. The scroll offset is read from the open
     * dialog's scroll view, and the lookup item is stored only while a lookup is running.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service with a START intent unless it is bound or already binding, binds
     * the cache service, and registers any of the three receivers not yet registered. The final
     * refresh uses whatever service reference is already held, since onStop does not clear
     * audioService.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (serviceBound || serviceBinding)
            ;
        else
        {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);

            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null. onStop unregisters it and sets
        // the field to null, so each start and stop pair registers each receiver once.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorvavia.Disco.Radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.Radio76625.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio76625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio76625.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio76625.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio76625.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, stops the
     * sync, unbinds both services and unregisters the receivers. The cached title and seek bar
     * views are dropped so they are looked up again, and any refresh progress is hidden.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio76625_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioCacheBound)
        {
            unbindService(cacheConnection);
            audioCacheBound = false;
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

        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * A white swatch leaves the controls' background unchanged. The toolbar text color is always
     * applied to the controls, and white in that color again means the color is derived from the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarTextColor)
    {
        if (swatchColor != android.graphics.Color.WHITE)
        {
            toolbarSwatchColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(toolbarSwatchColor);
        }

        applyColorTheme(toolbarTextColor);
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

    /**
     * Receives playback broadcasts from the audio service and reflects them in the title, time,
     * seek bar, buttons and blink. Events are ignored unless the service is on this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // If we're playing some other playlist, ignore these messages.
            if (!isPlayingPlaylist())
                return;

            if ("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.STATE");
                intent.getIntExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for an unknown state name and
                // NullPointerException when the extra is missing.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                // Preparing counts as playing for the buttons; it also stops the blink and resets
                // the time to 0:00.
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    if ((blinker != null) && (currentTimeView != null))
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;
                case Stopped:
                    if (seekBar == null)
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");

                    updatePlayPauseButtons(false);
                    if ((blinker != null) && (currentTimeView != null))
                    {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    // On stop the title is blanked unless it already shows the no_track text.
                    String noTrack = getString(R.string.no_track);
                    if ((statusText != null) && (!statusText.equals(noTrack)))
                        setTrackTitle("");
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    if ((blinker != null))
                        blinker.start();
                    break;
                case Playing:
                    refreshPlaybackUi();

                    updatePlayPauseButtons(true);
                    if ((blinker != null) && (currentTimeView != null))
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    break;
                default:
                    break;
                }

                // Every state change redraws the list, so each row shows its new play state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Otherwise, if the service has stopped, the title is
                // blanked unless it already shows no_track.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                    nowPlayingText = getString(R.string.no_track);
                else
                {
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))
                    {
                        String noTrack = getString(R.string.no_track);
                        if ((statusText != null) && (!statusText.equals(noTrack)))
                            nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.dorvavia.Disco.Radio.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title and stays until the next title change.
                String errorMessage = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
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
     * Takes the playlist manager's results. LOADED and EXPANDED both read the manager's current
     * playlist, keep the old repeat mode and resolve the shuffle mode. Each then adopts the list,
     * reconciles it with the service and refreshes the list view. NOT_LOADED falls back to an
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dorvavia.Disco.Radio.Radio76625.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before playlist is replaced: true when a service is connected and has no
                // playlist or one that is the same as the old list. A missing service gives false,
                // so the service calls below are skipped.
                boolean isFirstPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist))) ? true : false;

                // The loaded list keeps the repeat mode of the list it replaces (OFF when there
                // is none) and gets the shuffle mode from getPlaylistMode, whatever was stored in
                // the file.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio76625_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    fixPlaylist(playlist);
                    refreshAdapter();

                    // The loaded list is saved back, so the modes just applied are written to the
                    // file.
                    savePlaylist();

                    if (isFirstPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();
                    // The blink is restarted when playback of this list is paused.
                    if ((audioService != null) && isPlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                        if (blinker != null)
                            blinker.start();
                }
            }
            else if ("com.dorvavia.Disco.Radio.Radio76625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else if ("com.dorvavia.Disco.Radio.Radio76625.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isFirstPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist))) ? true : false;

                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio76625_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    fixPlaylist(playlist);
                    refreshAdapter();

                    // No save is sent after an expansion; the expand intent already carries
                    // SAVE_AFTER_EXPANDING.
                    if (isFirstPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The progress is hidden even when no expanded playlist was available.
                hideRefreshProgress();
            }
            else if ("com.dorvavia.Disco.Radio.Radio76625.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.dorvavia.Disco.Radio.Radio76625.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // Only an expansion error changes the UI, by hiding the refresh progress; an
                    // unknown status name makes valueOf throw.
                    switch (PlaylistStatus.valueOf(status))
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Brings the cache record of every row in line with the files on disk and with what the
     * service is playing, on a background thread. It reads the playlist and service fields once at
     * the start and checks for cancellation between rows. Its result says whether any record
     * changed, which decides whether the list is redrawn.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        protected final Object doInBackground(Object[] params)
        {
            boolean didChange = false;
            Playlist playlist = Radio76625.this.playlist;
            AudioService audioService = Radio76625.this.audioService;

            // Without a playlist and a cache service there is nothing to sync.
            if ((playlist != null) && (audioCacheService != null))
            {
                // Read once per run: when downloads are allowed, rows left QUEUED are sent back to
                // the download queue.
                boolean isDownloading = NetworkState.isDownloadAllowed();

                // Without a service only the file checks run, since no row can be current.
                if (audioService == null)
                {
                    for (int i = 0, count = playlist.size(); (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        if (!audioCacheService.contains(uri))
                            continue;

                        CacheItem cacheItem = audioCacheService.getItem(uri);
                        if (cacheItem.cached)
                        {
                            // A cached flag is dropped when the file is gone. A DOWNLOADED
                            // record that is not flagged gets the flag when the file is there,
                            // and is reset to NONE otherwise.
                            if (!cacheItemExists(cacheItem.fileName))
                            {
                                audioCacheService.setItemFlag(uri, false);
                                didChange = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            if (cacheItemExists(cacheItem.fileName))
                                audioCacheService.setItemFlag(uri, true);
                            else
                                audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            didChange = true;
                        }
                    }
                }
                else
                {
                    boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Off this list, a non-null empty item stands in, and isCurrentList also
                    // guards every current-item check below.
                    AudioItem currentItem = isCurrentList ? audioService.getCurrentItem() : AudioItem.empty();

                    for (int i = 0, count = playlist.size(); (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        if (audioCacheService.contains(uri))
                        {
                            CacheItem cacheItem = audioCacheService.getItem(uri);

                            CacheItem.CacheState status;

                            if (cacheItem.cached)
                            {
                                if (!cacheItemExists(cacheItem.fileName))
                                {
                                    audioCacheService.setItemFlag(uri, false);
                                    didChange = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cacheItemExists(cacheItem.fileName))
                                    audioCacheService.setItemFlag(uri, true);
                                else
                                    audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                didChange = true;
                            }

                            // cacheItem was read before the flag and status calls above, so this
                            // is the state as it was at the start of this row.
                            status = cacheItem.state;
                            if (isDownloading && (status == CacheItem.CacheState.QUEUED))
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    audioCacheService.enqueueDownload(item.uri);
                            }
                            else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) && (!isCurrentList || !isCurrentItem))
                            {
                                // A row still marked PLAYING or STREAMING that the service is not
                                // on is moved to STOPPED.
                                audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                didChange = true;
                            }
                        }

                        // The service's current row is marked STREAMING or PLAYING while the
                        // service plays and PAUSED while it is paused; in any other state the row
                        // is left as it is.
                        if (isCurrentList && isCurrentItem)
                        {
                            if (audioService.isPlaying())
                            {
                                audioCacheService.setItemStatus(uri, (audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                didChange = true;
                            }
                            else if (audioService.isPaused())
                            {
                                audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                didChange = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(didChange);
        }

        protected final void onCancelled() { }

        /**
         * Runs on the main thread; a cancelled run, or one with no changes, leaves the list as it
         * is.
         */
        protected final void onPostExecute(Object result)
        {
            Boolean didChange = (Boolean)result;
            if (!isCancelled() && didChange && (recyclerView != null))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
