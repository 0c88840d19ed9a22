/*
 * Shows a playlist of audio tracks in a RecyclerView, with play, pause and stop controls, and
 * drives playback through a bound AudioService and per-track caching through a bound
 * AudioCacheService. The playlist is either built straight from resource arrays in onCreate, or
 * requested from Radio101867_PlaylistManager, which hands the result back through a static shared
 * slot and a local broadcast caught by PlaylistManagerReceiver. onStart binds both services and
 * registers the local receivers, and onStop undoes all of it, so service and broadcast callbacks
 * only arrive between those two calls. Track info uses a progress dialog (id 3) that starts a
 * background lookup, then a details dialog (id 2) filled from the track* fields. Setting a
 * ringtone, notification or alarm sound first passes a write-settings check and a storage
 * permission request, and keeps the request in pendingPermissionType and pendingItemId until a
 * result arrives.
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
 * Acts as the click listener for the transport buttons and as the list adapter's item-click and
 * context-menu listener, so taps on rows and long-press menus are routed back into this activity's
 * playlist handling.
 */
public class Radio101867 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * passes it the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means not yet chosen; onCreate replaces it with StationNames.getDefaultIndex, and the
     * value is later handed to StationNames.getName to build fallback share text.
     */
    int accentColor = -1;

    /**
     * The three receivers are non-null only between onStart and onStop; onStart creates and
     * registers them when null, and onStop unregisters them and sets them back to null, so they
     * are never registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set when the track info dialog is showing; saved in onSaveInstanceState and restored in
     * onCreate, where it also chooses a zero maximum age when the playlist is reloaded.
     */
    boolean showingTrackInfo;
    /**
     * The track* strings feed the details dialog in onPrepareDialog; an empty or null value hides
     * that section's heading, divider line and text.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll offset of the dialog's description; reset to 0 for each new lookup, captured
     * from the live view when state is saved, and reapplied once the dialog is prepared.
     */
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * The playlist shown in the list; a playlist broadcast may replace it, and onServiceConnected
     * may swap in the service's own instance when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * Decides where the playlist comes from: true means it is loaded or expanded by the playlist
     * manager service, false means onCreate builds it directly from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * When false, onCreateOptionsMenu removes the refresh item and refreshItem stays null.
     */
    private boolean refreshNeeded;
    /**
     * Records a request to show refresh progress that came before the options menu existed;
     * onCreateOptionsMenu replays it through showRefreshAction.
     */
    private boolean progressPending;
    private PlayerType playerType = PlayerType.STREAM;
    private MenuItem refreshItem;
    /**
     * Asks for track 0 to start once the service and the list are both ready; onCreate sets it
     * false and setupList and onServiceConnected clear it after use.
     */
    private boolean playFirstOnConnect;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * pendingPermissionType (1 ringtone, 2 notification, 3 alarm) and pendingItemId carry a sound
     * request across the permission dialog and the system settings screen; -1 in either means
     * nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingItemId = -1;

    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means none, and it
     * is reset to -1 once setupList or onServiceConnected has handled it.
     */
    private int autoPlayTrack = -1;
    private SeekBar seekBar;
    private TextView timeText;
    private TextView titleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * One Toast is reused so a new message replaces the text of the one on screen instead of
     * queuing another.
     */
    private Toast toast = null;
    /**
     * Both colours start as the same translucent white and are replaced by applyToolbarColors from
     * the toolbar theme or the swatch overlay.
     */
    private int textColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    private int swatchColor;
    private String statusText;
    /**
     * serviceBound is set once the connection callback runs; serviceBinding marks a bindService
     * call still in flight, so onStart and playTrack do not bind a second time.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession playlistLoader;
    private CacheSyncTask cacheTask;
    /**
     * True while a configuration change is retaining state (set in
     * onRetainCustomNonConfigurationInstance) and reset to false in the next onPause.
     */
    private boolean retainingConfig;

    /**
     * Gate the context-menu entries; as initialised here the ringtone, notification and alarm
     * entries are left out of the menu and share is included.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareActionShown = true;
    private LocalBroadcastManager broadcastManager;


    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Before Android M the write-settings permission is granted at install time, so only M and
     * later need the runtime Settings.System.canWrite check.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Saves the request, then asks the user; OK opens the system write-settings page for this
     * package with request code 50, which onActivityResult handles, and Cancel, back or any other
     * button clears the pending request.
     */
    private void requestSettingsPermission(int type, int itemId) {
        pendingPermissionType = type;
        pendingItemId = itemId;
        showChoiceDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch(which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.dorvavia.Disco.Radio"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingItemId = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingItemId = -1;
                }
            });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 50:
                // Back from the system write-settings screen
                if(canWriteSettings()) {
                    if(pendingPermissionType != -1 && pendingItemId != -1)
                        setSoundOrRingtone(pendingPermissionType, pendingItemId);
                }
                else {
                    pendingPermissionType = -1;
                    pendingItemId = -1;
                }
                break;
        }
        // Called for every request code, including 50, so the base activity still sees results it
        // started itself.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A null TelephonyManager counts as having telephony; the result hides the ringtone menu entry
     * and blocks setting a ringtone in setSystemSound.
     */
    private boolean hasTelephony() {
        // A phone type of NONE means the device has no telephony.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Stores the request first so permission callbacks can finish it. Without storage permission
     * it asks, showing an explanation dialog first when the system suggests one, and uses the
     * sound type as the request code so onRequestPermissionsResult can map it back; it then
     * returns with the request still pending. With permission it sets the sound at once and clears
     * the pending values.
     */
    private void setSoundOrRingtone(int type, int itemId) {
        pendingPermissionType = type;
        pendingItemId = itemId;
        if(ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio101867.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingItemId = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingItemId = -1;
                        }
                    });
            }
            else
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            return;
        }
        // 1 maps to ringtone, 2 to notification and 3 to alarm; any other type sets nothing but
        // still clears the pending request below.
        switch(type) {
            case 1:
                setSystemSound(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSystemSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSystemSound(itemId, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionType = -1;
        pendingItemId = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSystemSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSystemSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSystemSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingItemId = -1;
    }

    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                if(audioService != null) {
                    // Hands the activity's playlist to the service before starting it, so the play
                    // action works on the list on screen. Track index 0 is sent when there is no
                    // playlist, and player type 3 matches the value used by the other play paths
                    // here.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                return;
            }
            else if(id == R.id.pause) {
                if(audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return;
            }
            else if(id == R.id.stop) {
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return;
            }
            else if(id == R.id.prev) {
                // When the service is playing this playlist, the service moves to the previous
                // track; otherwise only the local cursor moves and the list is redrawn to show the
                // new current row, without starting playback.
                if(isPlaybackActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if(a != null)
                        a.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            else if(id == R.id.next) {
                // Same split as previous: service action when active, otherwise a MANUAL advance
                // of the local playlist and a list redraw.
                if(isPlaybackActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if(playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if(a != null)
                        a.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            else if(id == R.id.indicator_shuffle) {
                // Toggles between two modes: SEQUENTIAL becomes SHUFFLE, and any other mode goes
                // back to SEQUENTIAL, each with a toast.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if(id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
                // null repeat mode counts as OFF, so the first tap then picks ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
                switch(repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels an in-flight track info lookup with interruption and drops the item and service
        // references before the base teardown.
        if(pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Saves list scroll position and playback state each time the activity leaves the
        // foreground, and ends any retained-configuration window.
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio101867_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if(status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * True for a non-null url that differs from lastBadHtml, the last url whose stats lookup
     * failed with no-server or not-a-stats-page; a false result skips the network lookup and shows
     * empty stream info.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * For an item titled "Song" with empty album, artist "Band" and year "1999", the text is "Song
     * (Band, 1999)", followed by a space and the uri when the item has a shareable uri. An item
     * without a title falls back to its uri, and a null item or one with neither gives empty text;
     * the result is always wrapped in the listening_to string resource.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Title with album, artist and year in parentheses, or the url when there is no title
        String text = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean isAlbumValid = (album != null && album.length() > 0);
                boolean isArtistValid = (artist != null && artist.length() > 0);
                boolean isYearValid = (year != null && year.length() > 0);
                if(isAlbumValid || isArtistValid || isYearValid) {
                    String format = title + " (";
                    if(isAlbumValid) {
                        format = format + album;
                        if(isArtistValid)
                            format = format + ", " + artist;
                        if(isYearValid)
                            format = format + ", " + year;
                    }
                    else if(isArtistValid) {
                        format = format + artist;
                        if(isYearValid)
                            format = format + ", " + year;
                    }
                    else if(isYearValid)
                        format = format + year;
                    format = format + ")";
                    title = format;
                }
                if(item.hasShareableUri()) {
                    if(title.length() > 0)
                        title = title + " ";
                    title = title + item.uri;
                }
                text = title;
            }
            else {
                String url = item.uri;
                if(url != null && url.length() > 0)
                    text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Named preference file holding PLAYLIST_MODE and REPEAT_MODE; separate from getPreferences,
     * which savePlaybackState and setupList use for the list scroll index.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.dorvavia.Disco.Radio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A saved mode name wins; a missing or unknown name leaves mode null after the loop, falling
     * back to the playlist's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences s = getAppPreferences();
        String saved = (s != null ? s.getString("PLAYLIST_MODE", null) : null);
        for(Playlist.ShuffleMode m : Playlist.ShuffleMode.values())
            if(m.name().equals(saved))
                mode = m;
        if(mode == null) {
            if(playlist != null)
                mode = playlist.shuffleMode;
            else if(audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Sets the mode on both the local playlist and the service's playlist, because they can be
     * different objects, and persists the name so getPlaylistMode returns it next time. A null or
     * empty description, as the menu passes, skips the toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String description) {
        if(playlist != null)
            playlist.shuffleMode = mode;
        Playlist p = (audioService != null ? audioService.getPlaylist() : null);
        if(p != null)
            p.shuffleMode = mode;
        SharedPreferences s = getAppPreferences();
        if(s != null) {
            SharedPreferences.Editor editor = s.edit();
            if(editor != null) {
                String text = mode.name();
                editor.putString("PLAYLIST_MODE", text);
                editor.commit();
            }
        }
        if(description != null && description.length() > 0)
            showToast(description);
    }

    /**
     * Same pattern as setPlaylistMode, but the service gets the mode through setRepeatMode instead
     * of a field write on its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String description) {
        if(audioService != null)
            audioService.setRepeatMode(mode);
        if(playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences s = getAppPreferences();
        if(s != null) {
            SharedPreferences.Editor editor = s.edit();
            if(editor != null) {
                String text = mode.name();
                editor.putString("REPEAT_MODE", text);
                editor.commit();
            }
        }
        if(description != null && description.length() > 0)
            showToast(description);
    }

    private void savePlaybackState() {
        // Nothing is saved before onCreate has created the layout manager.
        if(layoutManager != null) {
            // Falls back to the first item when no item is completely visible.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // Example: with rows 3 to 9 on screen and row 3 cut off, 4 is stored; NO_POSITION (no
            // row fully visible) stores 0. setupList scrolls back to this index.
            if(listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences s = getPreferences(MODE_PRIVATE);
            if(s != null) {
                SharedPreferences.Editor editor = s.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // Playback state and current track are stored only when a playlist exists; the
                    // scroll index is stored either way.
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and is holding the same playlist this activity shows;
     * broadcasts and UI updates for another playlist are ignored through this check.
     */
    private boolean isPlaybackActive() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Returns early unless this playlist is active. With no track loaded the time resets to 0:00;
     * otherwise it shows the position (-1 shown as 0:00) and, while playing, starts the one-second
     * progressUpdater loop on timeText.
     */
    private void refreshPlaybackUi() {
        if(audioService == null || !isPlaybackActive())
            return;
        if(!audioService.hasTrack())
            setTimeText("0:00");
        else {
            // The title is only re-read while titleText is null; playTrack and onStop set it to
            // null to force a fresh now-playing text.
            if(titleText == null)
                setTrackTitle(audioService.getNowPlayingText());
            int pos = audioService.getCurrentPosition();
            setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
            if(audioService.isPlaying() && timeText != null)
                timeText.postDelayed(progressUpdater, 1000);
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Looks the view up lazily and caches it; onStop does not clear timeText, so it keeps the
     * first lookup.
     */
    private void setTimeText(String text) {
        if(timeText == null)
            timeText = (TextView)findViewById(R.id.time_current);
        if(timeText != null)
            timeText.setText(text);
    }

    private void setTrackTitle(String text) {
        // statusText is the last title shown, kept so it survives recreation and so the Stopped
        // handling can compare it against the no_track string.
        statusText = text;
        if(titleText == null)
            titleText = (TextView)findViewById(R.id.track_title);
        if(titleText != null)
            titleText.setText(text);
    }

    /**
     * Maps a RingtoneManager type to its display string for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int sType = 0;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                sType = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                sType = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                sType = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(sType);
    }

    private void setSystemSound(int itemId, int ringtoneType) {
        // Needs mounted external storage, a playlist and a valid item index, and refuses live
        // streams and ringtones on devices without telephony; each failure shows a long toast.
        // Otherwise SetRingtoneService receives the item, the playlist folder and the type, and
        // reports back by broadcast.
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if(playlist != null) {
                AudioItem item = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
                if(item != null) {
                    if(item.type.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    else if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Moves the playlist cursor, then reads the item back through the adapter, so recyclerView
     * must exist and an index the adapter cannot resolve starts nothing. Playback needs the
     * service reference; if the connection has not been marked bound, it binds with the same play
     * intent, otherwise it refreshes the controls at once.
     */
    private void playTrack(int trackIndex) {
        if(playlist != null)
            playlist.setCurrentIndex(trackIndex);
        RecyclerView.Adapter a = recyclerView.getAdapter();
        AudioItem item = (a != null ? ((AudioListAdapter)a).getItem(trackIndex) : null);
        if(item != null) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                // Auto-play on load is turned off because the play intent below starts the chosen
                // track explicitly.
                audioService.setAutoPlayOnLoad(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", trackIndex);
                startService(serviceIntent);
                // Forces refreshPlaybackUi to fetch the new now-playing text.
                titleText = null;
                if(!serviceBound) {
                    serviceBinding = true;
                    bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    refreshPlaybackUi();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // A playing flag counts only while this playlist is active, so controls for another
        // activity's playback show play. Exactly one of play and pause is visible, as far as each
        // button exists.
        playing = playing && isPlaybackActive();
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null) {
            if(playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null) {
            if(playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Polls the service position once a second and reschedules itself only while the service
     * reports playing, so the loop ends on pause or stop. It posts on the seek bar when one
     * exists, otherwise on the time text; onStop removes the callback from both views.
     */
    private Runnable progressUpdater = new Runnable() {
      public void run() {
          if(audioService != null) {
              if(seekBar != null) {
                  int pos = audioService.getCurrentPosition();
                  if (pos != -1) {
                      seekBar.setProgress(pos);
                      setTimeText(TimeFormatter.format(pos));
                  } else {
                      seekBar.setProgress(pos);
                      setTimeText("0:00");
                  }
                  if (audioService.isPlaying())
                      seekBar.postDelayed(progressUpdater, 1000);
              }
              else {
                  int pos = audioService.getCurrentPosition();
                  if (pos != -1)
                      setTimeText(TimeFormatter.format(pos));
                  else
                      setTimeText("0:00");
                  if (audioService.isPlaying())
                      timeText.postDelayed(progressUpdater, 1000);
              }
          }
      }
    };

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if(audioService != null && isPlaybackActive()) {
                if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if(statusBlinker != null)
                        statusBlinker.start();
                }
            }
            // Reconciles the two playlists: an empty service gets this activity's playlist without
            // auto-play, and a service already holding the same playlist lends its instance to the
            // activity and adapter so both share one current index and state. A different
            // non-empty playlist in the service is left alone.
            if(playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if(p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlayOnLoad(false);
                }
                else if(playlist.isSamePlaylist(p)) {
                    playlist = p;
                    audioService.playerType = 3;
                    audioService.setAutoPlayOnLoad(false);
                    AudioListAdapter a = (AudioListAdapter)recyclerView.getAdapter();
                    if(a != null)
                        a.setPlaylist(p);
                }
                // A requested track from the launch intent takes priority over playFirstOnConnect;
                // both are cleared so the autoplay happens at most once.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                }
                else if(playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Passes two fixed cache file names to the cache service, then starts a CacheSyncTask
            // so list rows reflect the cache state as soon as the service is available.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.prefetch("Radio101867_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio101867.this;
            cacheTask.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the flag lets the next onStart bind again.
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Each tick flips the time text between visible and invisible. It starts while paused and
     * stops on Preparing, Playing, Stopped and in onStop, and those callers set the text visible
     * again so it is not left hidden.
     */
    private BlinkTimer statusBlinker = new BlinkTimer(
        new Runnable() {
            public void run() {
                // Alternates the time text between visible and invisible
                if(timeText != null) {
                    int visible = (blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    timeText.setVisibility(visible);
                    blinkVisible = !blinkVisible;
                }
            }
        });

    /**
     * Starts false, so the first tick hides the time text and sets the flag to true for the next
     * tick to show it.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so work posted from background
     * lookups runs on the UI thread, where dialogs can be shown and removed.
     */
    private final Handler handler = new Handler();

    private void showChoiceDialog(String text,
                                  DialogInterface.OnClickListener buttonHandler,
                                  DialogInterface.OnCancelListener cancelHandler) {
        // The same listener serves both buttons and tells them apart by the which argument; back
        // or outside taps reach the cancel listener instead.
        new AlertDialog.Builder(this)
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, buttonHandler)
            .setNegativeButton(android.R.string.cancel, buttonHandler)
            .setOnCancelListener(cancelHandler)
            .create().show();
    }

    /**
     * The playlist travels through the manager's static shared slot rather than the intent, so
     * setSharedPlaylist must run before startService; the manager writes it to the fixed JSON file
     * name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio101867.PlaylistManager.action.SAVE", null,
            this, Radio101867_PlaylistManager.class);
        intent.putExtra(
            "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME",
            "Radio101867_playlist.json");
        Radio101867_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * maxAgeMillisecs goes to the manager with the file name; the outcome comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio101867.PlaylistManager.action.LOAD", null,
            this, Radio101867_PlaylistManager.class);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME",
            "Radio101867_playlist.json");
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Receives stream stats from the background lookup; it clears the pending lookup at once, then
     * posts to the UI thread to close the progress dialog, fill the fields, reset scroll and open
     * the details dialog.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        // StreamInfo.empty() is compared by reference, so only that exact instance, or null, takes
        // the plain-title branch.
        if(info != null && info != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            // When a song title is known it goes under the item title after two line separators,
            // giving title, blank line, song.
            trackTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
            // Builds five lines: online or offline (a non-zero status counts as online), current
            // and unique listeners, peak, maximum and bitrate, joined by the platform line
            // separator.
            shoutcast = new StringBuilder()
                .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                .append(newline)
                .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                .append(newline)
                .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                .append(newline)
                .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                .append(newline)
                .append(getString(R.string.metadata_bitrate, info.bitrate))
                .toString();
        }
        else {
            trackTitle = item.title;
            shoutcast = "";
        }
        trackShoutcast = shoutcast;
        // Stream items have no artist, album or year here, so those dialog sections stay hidden.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    private boolean cachedFileExists(String filePath) {
        // False when the cache service is unbound or the name is null or empty; otherwise the name
        // is resolved through the service and the file is checked on disk.
        return cacheService != null && filePath != null && filePath.length() > 0
            && new File(cacheService.getFilePath(filePath)).exists();
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the allowed parent activity class names from a string-array resource.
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

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio101867_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Handles playback broadcasts from the service, but only while this activity's playlist is the
     * active one. The state extra must be the name of an AudioService.PlaybackState constant,
     * since valueOf throws on any other value.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlaybackActive())
                return;
            if("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.STATE");
                intent.getIntExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState t = AudioService.PlaybackState.valueOf(state);
                switch(t) {
                    // Preparing shows the pause button early, stops blinking, resets progress and
                    // time to zero and shows the new track's title.
                    case Preparing:
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if(statusBlinker != null && timeText != null) {
                            statusBlinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    // Playing refreshes the controls, which also restarts the progress loop.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if(statusBlinker != null && timeText != null) {
                            statusBlinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows play and starts the time text blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(statusBlinker != null)
                            statusBlinker.start();
                        break;
                    case Stopped:
                        // Stopped resets the seek bar, looked up here if not yet cached, and the
                        // time, and clears the title unless it already reads no_track.
                        if(seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if(statusBlinker != null && timeText != null) {
                            statusBlinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                }
                // After any state change the list is redrawn so row indicators match the new
                // state.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if(a != null)
                    a.notifyDataSetChanged();
            }
            else if("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates carry milliseconds in SEEK_POSITION (0 when absent) and are
                // formatted for the time text; the seek bar is moved too when present.
                if(seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. While stopped, a real title is blanked when the
                // current status is not already no_track, matching what the Stopped case shows.
                String text = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT");
                if(text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    text = "";
                setTrackTitle(text);
            }
            else if("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if("com.dorvavia.Disco.Radio.broadcast.ERROR".equals(action)) {
                // Error text replaces the title; a broadcast without a message leaves it
                // unchanged.
                String errorMessage = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Hands a newly loaded or expanded playlist to the audio service, keeping its current track.
    private void syncServicePlaylist(Playlist newList) {
        // If the service is on a playlist that is neither equal to the current one nor the same
        // playlist as newList, it is left alone. Otherwise the current track is carried over: the
        // service list's index is kept when it still points at the service's current item, else
        // newList is searched by item, then by uri. Example: the service plays a uri found at
        // index 6 of newList, so newList's current index becomes 6. The service's playback state
        // is copied, and newList is installed with player type 3.
        if(audioService != null && newList != null) {
            Playlist p = audioService.getPlaylist();
            if(p != null) {
                Playlist.ensureInitialized();
                if(!p.isEqualTo(playlist)) {
                    if(!p.isSamePlaylist(newList))
                        return;
                    int trackIndex = p.getCurrentIndex();
                    if(trackIndex == -1 || !AudioItem.areSame(p.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if(serviceItem != null) {
                            trackIndex = newList.indexOf(serviceItem);
                            if(trackIndex == -1)
                                trackIndex = newList.indexOfUri(serviceItem.uri);
                        }
                        else
                            trackIndex = -1;
                    }
                    // An index not found (-1) is skipped, leaving newList's own current index.
                    if(newList.isValidIndex(trackIndex))
                        newList.setCurrentIndex(trackIndex);
                }
                newList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Installs playlists delivered by the manager and follows its status broadcasts. A load
     * failure (NOT_LOADED) falls back to expansion from the resources, and an expansion or
     * expansion error collapses the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.dorvavia.Disco.Radio.Radio101867.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because afterwards the
                // comparison would be against the new list; true when the service is idle or on
                // this playlist.
                boolean isPlaying = (
                    audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
                );
                // The repeat mode carries over from the old playlist and shuffle comes from
                // preferences, so a reload does not reset the user's modes.
                Playlist.RepeatMode repeatMode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedList = Radio101867_PlaylistManager.getSharedPlaylist();
                if(loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupList();
                    // A loaded list is written straight back through the manager's SAVE action.
                    savePlaylist();
                    if(isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if(audioService != null && isPlaybackActive()) {
                        if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if(statusBlinker != null)
                                statusBlinker.start();
                        }
                    }
                }
            }
            else if("com.dorvavia.Disco.Radio.Radio101867.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if("com.dorvavia.Disco.Radio.Radio101867.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same capture as for the loaded list, again taken before the field is reassigned.
                boolean isPlaying = (
                    audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
                );
                Playlist.RepeatMode repeatMode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedList = Radio101867_PlaylistManager.getSharedPlaylist();
                if(expandedList != null) {
                    playlist = expandedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupList();
                    if(isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            }
            else if("com.dorvavia.Disco.Radio.Radio101867.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if("com.dorvavia.Disco.Radio.Radio101867.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name must be a PlaylistStatus constant, since valueOf throws
                // otherwise; only an expansion error changes the UI.
                String statusName = intent.getStringExtra(
                    "com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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
     * Reconciles each playlist row's cache record with the files on disk and with the service's
     * playback, on a background thread, reading the activity's fields directly. onStop cancels it
     * and the loops check isCancelled before each item. The result says whether any record
     * changed, so onPostExecute knows to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio101867 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] voidArray) {
            boolean refreshNeeded = false;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if(playlist != null && activity.cacheService != null) {
                // NetworkState.isDownloadAllowed is read once per run, before the item loop.
                boolean isInternet = NetworkState.isDownloadAllowed();
                if(audioService != null) {
                    boolean isPlaylistRunning = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() stands in for its
                    // item, so isSameAs is tested against that placeholder instead of a real
                    // track.
                    AudioItem currentItem = isPlaylistRunning ? audioService.getCurrentItem() : AudioItem.empty();
                    int loopCount = playlist.size();
                    for (int itemIndex = 0; itemIndex < loopCount && !isCancelled(); ++itemIndex) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Check for file states that may have changed externally.
                                if (cacheItem.cached) {
                                    // A file only counts as offline when the cached file still
                                    // exists. Otherwise the flag is cleared.
                                    boolean itemIsOffline = activity.cachedFileExists(cacheItem.fileName);
                                    if (!itemIsOffline) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        refreshNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded item becomes flagged when its file is present.
                                    // Otherwise it drops back to NONE.
                                    boolean itemIsOffline = activity.cachedFileExists(cacheItem.fileName);
                                    if (itemIsOffline)
                                        activity.cacheService.setItemFlag(uri, true);
                                    else
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    refreshNeeded = true;
                                }
                                // Items queued while offline are downloaded once online.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if(isInternet && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream())
                                        activity.cacheService.enqueueDownload(item.uri);
                                }
                                else if(cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if(!isPlaylistRunning || !isCurrentItem) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        refreshNeeded = true;
                                    }
                                }
                            }
                            // The current item's record is then overwritten from the live service
                            // state: STREAMING or PLAYING while playing, PAUSED while paused, and
                            // untouched when stopped.
                            if (isPlaylistRunning && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming())
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    refreshNeeded = true;
                                } else if (audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    refreshNeeded = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int loopCount = playlist.size();
                    for (int itemIndex = 0; itemIndex < loopCount && !isCancelled(); ++itemIndex) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Check for file states that may have changed externally.
                                if (cacheItem.cached) {
                                    boolean itemIsOffline = activity.cachedFileExists(cacheItem.fileName);
                                    if (itemIsOffline)
                                        continue;
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    boolean itemIsOffline = activity.cachedFileExists(cacheItem.fileName);
                                    if (itemIsOffline)
                                        activity.cacheService.setItemFlag(uri, true);
                                    else
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                refreshNeeded = true;
                            }
                        }
                    }
                }
            }
            else if(playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(refreshNeeded);
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns a non-null Boolean on every path, so unboxing here does not
            // fail.
            Boolean refreshNeeded = (Boolean)result;
            // Skips the redraw after cancellation and when nothing changed.
            if(!isCancelled() && refreshNeeded && activity.recyclerView != null) {
                RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                if(a != null)
                    a.notifyDataSetChanged();
            }
        }
    }

    /**
     * The menu item may not exist yet when expansion starts in onCreate, so the request is stored
     * in progressPending and replayed by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if(refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else
            progressPending = true;
    }

    private void hideRefreshAction() {
        if(refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        // Cleared even without a menu item, so a stored request is dropped too.
        progressPending = false;
    }

    /**
     * Builds a playlist shell with fixed name and id, current shuffle mode and repeat OFF, and
     * hands it to the manager through the shared slot before startService. The intent carries the
     * resource array ids for files, titles, descriptions and types, plus the file name and
     * save-after flag; the reply arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio101867.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio101867_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio101867/radio_playlist_404187_432666_101867";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The id is the activity's class name, the same id given to the playlist built directly in
        // onCreate.
        expander.id = getClass().getName();
        Radio101867_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio101867_track_files);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio101867_track_titles);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio101867_track_descriptions);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio101867_track_types);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio101867_playlist.json");
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, keeping row views. It
     * then restores the saved scroll index and, when the cache service is bound, starts a fresh
     * CacheSyncTask.
     */
    private void setupList() {
        if(recyclerView == null) {
            return;
        }
        if(recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio101867));
        else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences s = getPreferences(MODE_PRIVATE);
        if(s != null) {
            int listIndex = s.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if(cacheService != null) {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
        // Autoplay needs both the playlist and the service. It plays only when the service is
        // stopped, or paused on another playlist, so playback already running is not interrupted.
        // Example: service paused on this playlist, so nothing starts, yet the request is still
        // cleared.
        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean isServiceActive = false;
                Playlist tempList = audioService.getPlaylist();
                isServiceActive = playlist.isSamePlaylist(tempList);
                if(audioService.isStopped() || (audioService.isPaused() && !isServiceActive))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                playFirstOnConnect = false;
            }
            else if(playFirstOnConnect) {
                boolean isServiceActive = false;
                Playlist tempList = audioService.getPlaylist();
                isServiceActive = playlist.isSamePlaylist(tempList);
                if(audioService.isStopped() || (audioService.isPaused() && !isServiceActive))
                    playTrack(0);
                playFirstOnConnect = false;
            }
        }
    }

    /**
     * Item whose track info is being fetched; saved as a Parcelable so a recreated activity can
     * restart the lookup through dialog 3.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, kept so it can be cancelled when the progress dialog is cancelled
     * or the activity is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * volatile so a value written from a lookup's error callback on another thread is seen by
     * main-thread reads in isNewHtml.
     */
    volatile String lastBadHtml;

    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int buttonId) {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            if(pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    }
                );
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:
                if(showingTrackInfo && trackInfoView != null) {
                    TextView titleTextWidget = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(titleTextWidget != null) {
                        String text = trackTitle;
                        // A null or empty title shows the track_has_no_title string.
                        if(text == null || text.length() <= 0)
                            text = getString(R.string.track_has_no_title);
                        titleTextWidget.setText(text);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if(trackArtist != null && trackArtist.length() > 0) {

                        if(artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if(artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if(artistText != null) {
                            artistText.setText(trackArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if(artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if(artistText != null)
                            artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(trackAlbum != null && trackAlbum.length() > 0) {

                        if(albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if(albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if(albumText != null) {
                            albumText.setText(trackAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if(albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if(albumText != null)
                            albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(trackYear != null && trackYear.length() > 0) {

                        if(yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if(yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if(yearText != null) {
                            yearText.setText(trackYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if(yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if(yearText != null)
                            yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackShoutcast != null && trackShoutcast.length() > 0) {
                        if(shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if(shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if(shoutcastText != null) {
                            shoutcastText.setText(trackShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if(shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if(shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if(trackDescription != null && trackDescription.length() > 0) {
                        if(descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if(descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if(descriptionText != null) {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog has laid out the
                            // new text; before layout the saved offset could not be reached.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if(descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if(descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if(descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // A null pending item, as when the dialog is restored with no lookup, posts
                // removal of the progress dialog so it runs after this method returns.
                final AudioItem item = pendingItem;
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        // A url that failed before skips the network and shows the dialog with
                        // empty stream info.
                        if(isNewHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask.ResultListener streamListener = new StreamInfoTask.ResultListener() {
                                @Override
                                public void onResult(StreamInfo info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String url, int errorCode) {
                                    // Only codes -3 and -1 keep the url in lastBadHtml.
                                    if(errorCode == StreamInfoTask.ERROR_NO_SERVER || errorCode == StreamInfoTask.ERROR_NOT_STATS_PAGE)
                                        lastBadHtml = url;
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                            pendingTask = streamTask;
                            streamTask.execute(new String[] { item.uri });
                        }
                        else
                            showTrackInfo(item, StreamInfo.empty());
                    }
                    else {
                        pendingItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                // Without tags, album, artist and year are blank.
                                final String title = trackInfo != null ? trackInfo.title : null;
                                final String album = trackInfo != null ? trackInfo.album : "";
                                final String artist = trackInfo != null ? trackInfo.artist : "";
                                final String year = trackInfo != null ? trackInfo.year : "";
                                // The lookup counts as finished before the UI work is posted, so a
                                // state save in between does not store the item again.
                                pendingTask = null;
                                pendingItem = null;
                                if(handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            // An empty or missing tag title falls back to the
                                            // playlist item's title.
                                            trackTitle = (title != null && title.length() > 0 ? title : item.title);
                                            trackAlbum = album;
                                            trackArtist = artist;
                                            trackYear = year;
                                            trackShoutcast = "";
                                            trackDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        if(item.isAsset()) {
                            MetadataLoader metadataLoader = new MetadataLoader(callback);
                            pendingTask = metadataLoader;
                            try {
                                String uri = item.uri;
                                // Asset paths get the playlist folder as a prefix: folder "music"
                                // and uri "a.mp3" open "music/a.mp3"; a null or empty folder uses
                                // the uri as is.
                                String assetFolder = (playlist != null ? playlist.folder : null);
                                if(assetFolder != null && !assetFolder.equals(""))
                                    uri = assetFolder + "/" + uri;
                                metadataLoader.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if(handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            setTrackInfo(item, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            FileInfoTask fileInfoTask = new FileInfoTask(callback);
                            pendingTask = fileInfoTask;
                            fileInfoTask.execute(new String[] { item.uri });
                        }
                    }
                }
                else {
                    if(handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local broadcasts are registered in onStart and unregistered in onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio101867_activity_title);
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated controls keep the id given in their own layout.
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedView = controlsStub.inflate();
            if(inflatedView == null)
                controlsStub.setVisibility(View.GONE);
        }
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if(pauseButton != null)
            pauseButton.setOnClickListener(this);

        if(stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);

        if(stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if(accentColor == -1)
            accentColor = StationNames.getDefaultIndex(this);
        boolean restoringTrackInfo = false;
        if(savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // Keys must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup in progress counts as restoring track info, which makes the playlist load
            // below accept only a fresh copy (maximum age 0).
            if(pendingItem != null)
                restoringTrackInfo = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The launch extras are read only on a fresh start, so recreation after rotation does not
        // autoplay again.
        if(intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnConnect = false;
        // A manager job already running will deliver its result by broadcast, so no new request is
        // made; the expandable flag is computed only when there is no saved state to restore it
        // from.
        if(Radio101867_PlaylistManager.isLoadingOrExpanding(this)) {
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio101867_track_types, R.array.Radio101867_track_files);
                refreshNeeded = playlistExpandable;
            }
            if(Radio101867_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio101867_track_types, R.array.Radio101867_track_files);
            if(playlistExpandable) {
                refreshNeeded = true;
                // A saved playlist up to a day old is reused unless track info is being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio101867/radio_playlist_404187_432666_101867";
                Playlist.PlaylistExpander tracks = expander.fromResources(this,
                    R.array.Radio101867_track_files,
                    R.array.Radio101867_track_titles,
                    R.array.Radio101867_track_descriptions,
                    R.array.Radio101867_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                playlist = tracks.build();
                setupList();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            displayRotation = display.getRotation();
        // -1 asks applyToolbarColors to take the text colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int base, int overlay) {
        if(base != -1) {
            swatchColor = base;
            LinearLayout musicControlsWidget = ((LinearLayout) findViewById(R.id.music_controls));
            if(musicControlsWidget != null)
                musicControlsWidget.setBackgroundColor(swatchColor);
        }
        applyToolbarColors(overlay);
    }

    /**
     * The parameter shadows the field: -1 takes the text colour from the toolbar theme attribute,
     * leaving the default when the attribute resolves to 0, and any other value is used as given.
     * secondaryColor becomes the theme's accent, defaulting to the text colour. Buttons are tinted
     * with SRC_IN and the title and time text recoloured.
     */
    private void applyToolbarColors(int textColor) {
        if(textColor == -1) {
            int accent = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if(accent != 0)
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, accent));
        }
        else
            this.textColor = textColor;
        secondaryColor = this.textColor;
        int overlay = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if(overlay != 0)
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, overlay), this.textColor);
        ImageView playButton = (ImageView)findViewById(R.id.play);

        if(playButton != null)
            playButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);

        if(pauseButton != null)
            pauseButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

        TextView controlTitleText = (TextView)findViewById(R.id.track_title);

        if(controlTitleText != null)
            controlTitleText.setTextColor(this.textColor);

        TextView timeText = (TextView)findViewById(R.id.time_current);

        if(timeText != null)
            timeText.setTextColor(this.textColor);

        ImageView stopButton = (ImageView)findViewById(R.id.stop);

        if(stopButton != null)
            stopButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves every value onCreate restores; the dialog scroll offset is read from the live view
        // only while the dialog is showing, otherwise the key is left out and onCreate reads 0.
        super.onSaveInstanceState(outState);
        if(pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Called when the activity is becoming visible to the user.
     */
    @Override
    protected void onStart() {
        // Binds the audio service with the START action and player type 3 unless bound or binding,
        // binds the cache service, registers the three local receivers, and refreshes the controls
        // for any playback already running.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if(audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.dorvavia.Disco.Radio.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
        }
        if(ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }
        if(playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.dorvavia.Disco.Radio.Radio101867.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dorvavia.Disco.Radio.Radio101867.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dorvavia.Disco.Radio.Radio101867.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dorvavia.Disco.Radio.Radio101867.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dorvavia.Disco.Radio.Radio101867.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }
        refreshPlaybackUi();
    }

    /**
     * Called when the activity is no longer visible.
     */
    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding, then
        // undoes everything onStart set up. The progress loop and blinker are stopped, and cached
        // title and seek bar views are dropped so the next start looks them up again.
        super.onStop();
        if(playlistExpandable && !Radio101867_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if(serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if(timeText != null)
            timeText.removeCallbacks(progressUpdater);
        if(seekBar != null)
            seekBar.removeCallbacks(progressUpdater);
        if(statusBlinker != null)
            statusBlinker.stop();
        titleText = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if(shareActionShown) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);
        if(!refreshNeeded) {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        else {
            refreshItem = menu.findItem(R.id.refresh);
            if(progressPending)
                showRefreshAction();
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = false;
        switch(item.getItemId()) {
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;
            // Saves the scroll position before expansion replaces the playlist and rebuilds the
            // list.
            case R.id.refresh:{
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                itemHandled = true;
                break;
            }
            case R.id.stop:
                if(audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                itemHandled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
            case R.id.share:{
                // Share text comes from the service's now-playing text plus a shareable uri when
                // it holds a track, otherwise from the local current item; if still empty, the
                // station name from StationNames is used.
                String shareTextOut = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackText = audioService.getNowPlayingText();
                    if (trackText != null && trackText.length() > 0 && !trackText.equals(getString(R.string.no_track)))
                        shareTextOut = getString(R.string.listening_to, trackText);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareTextOut.length() > 0)
                            shareTextOut = shareTextOut + " ";
                        shareTextOut = shareTextOut + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                    shareTextOut = buildNowPlayingText(playlist.getCurrentItem());
                if (shareTextOut.length() == 0)
                    shareTextOut = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareTextOut);
                startActivity(intent);
                itemHandled = true;
                break;
            }
        }
        return (itemHandled ? true : super.onOptionsItemSelected(item));
    }

    @Override
    public void onItemClick(int position) {
        if(position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id carries the playlist index given to menu.add, and an id of -1 goes to
        // the base class.
        int itemId = item.getItemId();
        if(itemId == -1)
            return super.onContextItemSelected(item);
        // Group ids match those added in onCreateContextMenu and by the list adapter.
        switch(item.getGroupId()) {
            // Sound groups first need the write-settings permission; without it the request is
            // stored and the settings page offered. A disallowed type is still reported as
            // handled.
            case 1:
                if(ringtoneAllowed)
                    if(canWriteSettings())
                        setSoundOrRingtone(1, itemId);
                    else
                        requestSettingsPermission(1, itemId);
                return true;
            case 2:
                if(notificationAllowed)
                    if(canWriteSettings())
                        setSoundOrRingtone(2, itemId);
                    else
                        requestSettingsPermission(2, itemId);
                return true;
            case 3:
                if(alarmAllowed)
                    if(canWriteSettings())
                        setSoundOrRingtone(3, itemId);
                    else
                        requestSettingsPermission(3, itemId);
                return true;
            // Shares the selected row's text, falling back to the station name when the text is
            // empty; a missing playlist or item shows a toast instead.
            case 4:{
                Intent intent = null;
                if(shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if(intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                return true;
            }
            case 6:
                // Track info
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Setting pendingItem before showDialog(3) lets onPrepareDialog start the
                        // lookup for this row.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 11:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Starts a download that plays when finished. A play intent for this
                        // track, with the playlist id, manager prefix, title and a pending intent
                        // for reloading the playlist file, is wrapped in a PendingIntent for the
                        // cache service. Separate IdGenerator request codes keep the two
                        // PendingIntents from matching each other.
                        int requestId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String urlTitle = audioItem.title;
                        Intent playIntent = new Intent(
                            "com.dorvavia.Disco.Radio.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);
                        playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
                        if(currentPlaylist != null)
                            playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra(
                            "com.dorvavia.Disco.Radio.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio101867_PlaylistManager.getActionPrefix());
                        if(urlTitle != null && !urlTitle.isEmpty())
                            playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TITLE", urlTitle);
                        Intent reloadIntent = Radio101867_PlaylistManager.createLoadIntent(
                            this,
                            "Radio101867_playlist.json");
                        playIntent.putExtra(
                            "com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(
                                this,
                                IdGenerator.next(),
                                reloadIntent,
                                0));
                        PendingIntent playbackIntent = PendingIntent.getService(
                            this,
                            requestId,
                            playIntent,
                            0);
                        if(playbackIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise the service is started with a DOWNLOAD intent carrying the
                            // autoplay flag and intent.
                            if(cacheService != null)
                                cacheService.download(audioItem.uri, false, true, playbackIntent);
                            else {
                                Intent intent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", true);
                                intent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT", playbackIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            // Queues a download without playback; live streams and non-downloadable items are
            // skipped.
            case 12:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null)
                            cacheService.enqueueDownload(audioItem.uri);
                        else {
                            Intent intent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            case 13:
                if(playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                return true;
            // Pause and stop act only when the row is the current track of the service's playlist;
            // other rows are ignored.
            case 16:
                if(audioService != null && playlist != null) {
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlayOnLoad(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                return true;
            case 17:
                if(audioService != null && playlist != null) {
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlayOnLoad(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                return true;
            case 18:
                // For the current track of the active playlist, the service replays from the start
                // and the cached progress is reset. For any other row only the stored progress is
                // reset to 0, which needs the cache service. The list is redrawn when something
                // changed.
                boolean listNeedsUpdate = false;
                if(audioService != null && playlist != null) {
                    boolean isMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                    if(isMatch)
                        isMatch = playlist.isCurrentIndex(itemId);
                    if(isMatch) {
                        audioService.playerType = 3;
                        audioService.setAutoPlayOnLoad(false);
                        audioService.replay();
                        if(cacheService != null)
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        listNeedsUpdate = true;
                    }
                    else if(cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        listNeedsUpdate = true;
                    }
                    if(listNeedsUpdate) {
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if(a != null)
                            a.notifyDataSetChanged();
                    }
                }
                return true;
            // Deletes the row's cached file, directly or through a DELETE intent when the cache
            // service is not bound.
            case 19:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService != null)
                            cacheService.deleteItem(audioItem.uri);
                        else {
                            Intent intent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemId) {
        if(playlist == null || !playlist.isValidIndex(itemId))
            return;
        AudioItem audioItem = playlist.getItem(itemId);
        if(audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        if(ringtoneAllowed && hasTelephony())
            menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
        if(notificationAllowed)
            menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
        if(alarmAllowed)
            menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
        if(shareAllowed)
            menu.add(4, itemId, 0, R.string.audio_context_menu_share);
    }

    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;
}
