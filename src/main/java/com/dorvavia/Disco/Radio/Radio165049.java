/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService and track downloads through a bound AudioCacheService. onCreate
 * either builds the playlist at once from resource arrays or asks the playlist manager service to
 * load a JSON copy. PlaylistManagerReceiver then swaps in each loaded or expanded list. onStart
 * binds both services and registers three local broadcast receivers; onStop saves the playlist,
 * unbinds and unregisters them. The playlist, audioService and audioCacheService fields are shared
 * by the click handlers, the service connections, the receivers and PlaylistCacheSyncTask. Context
 * menu actions set ringtones through a permission flow that carries its request in
 * pendingPermissionRequest and pendingPermissionType, and open a track info dialog filled by a
 * background lookup.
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
import android.media.MediaMetadataRetriever;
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

///////////////////////////////////////////////////
//
// Main activity
//
///////////////////////////////////////////////////
public class Radio165049 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    private static boolean initialized = true;

    ///////////////////////////////////////////////////
    //
    // ParentChecker class
    //
    ///////////////////////////////////////////////////
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    ///////////////////////////////////////////////////
    //
    // Overridden AndromoActivity methods
    //
    ///////////////////////////////////////////////////

    ///////////////////////////////////////////////////
    // onClick method
    ///////////////////////////////////////////////////
    @Override
    public void onClick (View v)
    {
        // Buttons are told apart by view id. The play, pause and stop actions are built from
        // action strings the bound service supplies, so while no AudioService is bound those three
        // buttons do nothing.
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The service is given this activity's playlist before the play intent goes
                    // out, so the TRACK_INDEX extra indexes into this list. With no playlist the
                    // index sent is 0.
                    audioService.setPlaylist(playlist);

                    // The local player type is set both on the service field and as an intent
                    // extra, so the service sees it whether it reads the field or the incoming
                    // intent.
                    audioService.playerType = PLAYER_TYPE_LOCAL;

                    Intent intent = new Intent (audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", PLAYER_TYPE_LOCAL);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // When the service already holds this playlist, the service moves to the previous
                // track itself. Otherwise only the local cursor moves and the adapter redraws so
                // the highlighted row follows; nothing starts playing.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    // Moves the local cursor only. The track reaches the service later, when play
                    // is pressed or a row is tapped.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                // Same three-way choice as the previous button: the service skips when it holds
                // this list, the local cursor advances when it does not, and a toast appears when
                // there is no playlist at all.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    // MANUAL is passed as the reason, marking this step as user-driven rather than
                    // the end of a track.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between two values only. Any mode other than SEQUENTIAL, such as
                // SHUFFLE, switches back to SEQUENTIAL. getPlaylistMode checks the saved
                // preference first, so the toggle follows what was last stored, not only the
                // in-memory list.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist
                // the switch starts from OFF, so the first tap picks ONE_TRACK. setRepeatMode
                // still updates the service and the preference in that case.
                switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }
            }
        }
    }

    ///////////////////////////////////////////////////
    // onItemClick method
    ///////////////////////////////////////////////////
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored. RecyclerView reports NO_POSITION (-1) for a row that is
        // no longer bound, for example.
        if (position >= 0)
        {
            // Play track
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    ///////////////////////////////////////////////////
    // onContextMenu method
    ///////////////////////////////////////////////////
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position)
    {
        // Each entry carries the playlist position as its item id and the action as its group id;
        // onContextItemSelected reads both back. No entries are added for a position outside the
        // list.
        if ((playlist != null) && (playlist.isValidIndex(position)))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                // The track title becomes the menu header, and a track info entry is offered only
                // when the item exists. A null item gets the generic header and no info entry.
                contextMenu.setHeaderTitle(item.title);

                contextMenu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the ringtoneAllowed flag and a device with a phone
            // radio. The notification and alarm entries need only their flags. All three flags
            // start false, so by default only the share entry appears.
            if ((ringtoneAllowed) && (hasTelephony()))
            {
                contextMenu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
            {
                contextMenu.add(MENU_GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                contextMenu.add(MENU_GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                contextMenu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    ///////////////////////////////////////////////////
    // getActivityTitleForAnalytics method
    ///////////////////////////////////////////////////
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio165049_activity_title);
    }

    ///////////////////////////////////////////////////
    // getActivityTypeForAnalytics method
    ///////////////////////////////////////////////////
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    ///////////////////////////////////////////////////
    // getHandleCustomWindowColor method
    ///////////////////////////////////////////////////
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    ///////////////////////////////////////////////////
    // getParentClassNamesArray method
    ///////////////////////////////////////////////////
    @Override
    public String[] getParentClassNamesArray()
    {
        // The names of the activities that may act as this screen's parent come from a string
        // array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    ///////////////////////////////////////////////////
    // isDetailActivity method
    ///////////////////////////////////////////////////
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    ///////////////////////////////////////////////////
    // isParentReachable method
    ///////////////////////////////////////////////////
    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker, passing the fixed key "material".
        return activityHelper.isReachable(this, "material");
    }

    ///////////////////////////////////////////////////
    // isToolbarEnabled method
    ///////////////////////////////////////////////////
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    ///////////////////////////////////////////////////
    // onActivityResult method
    ///////////////////////////////////////////////////
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The system write-settings screen was opened by requestWriteSettingsPermission with this
        // request code. If writing is now allowed, the saved request resumes at the storage
        // permission step. If not, the saved request is dropped.
        if (requestCode == REQUEST_ALLOW_MODIFY_SETTINGS)
        {
            if (canWriteSettings())
            {
                // Both saved values must be set; -1 in either one means there is nothing to
                // resume.
                if ((pendingPermissionRequest != -1) && (pendingPermissionType != -1))
                {
                    requestSaveWithPermission(pendingPermissionRequest, pendingPermissionType);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }

        // Called for every request code, including the settings one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    ///////////////////////////////////////////////////
    // onBackPressed method
    ///////////////////////////////////////////////////
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    ///////////////////////////////////////////////////
    // onContextItemSelected method
    ///////////////////////////////////////////////////
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Check if we are getting called after onContextMenuClosed
        int position = item.getItemId();
        // The item id holds the playlist position set in onCreateItemContextMenu. An id of -1
        // skips all the track actions and falls through to the base class.
        if (position != -1)
        {
            // Check which group was chosen
            switch (item.getGroupId())
            {
                // For each of the three sound types: if the app may already write system settings,
                // it goes straight to the storage permission step. Otherwise it asks the user to
                // grant settings access first, and onActivityResult resumes the request. Position
                // 5 with the ringtone group, for example, becomes requestSaveWithPermission(1, 5).
                case MENU_GROUP_SET_RINGTONE:
                {
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestSaveWithPermission(REQUEST_SET_RINGTONE, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
                        }
                    }

                    // The click is consumed even when the flag is off, so the base class never
                    // sees this group.
                    return true;
                }

                case MENU_GROUP_SET_NOTIFICATION:
                {
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestSaveWithPermission(REQUEST_SET_NOTIFICATION, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, position);
                        }
                    }

                    return true;
                }

                case MENU_GROUP_SET_ALARM:
                {
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestSaveWithPermission(REQUEST_SET_ALARM, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM, position);
                        }
                    }

                    return true;
                }

                case MENU_GROUP_SHARE:
                {
                    if (shareAllowed)
                    {
                        Intent shareIntent = null;

                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null)
                            {
                                // Get text describing selected track
                                String trackText = getNowPlayingText(selectedItem);

                                // If no text, get default
                                if (trackText.length() == 0)
                                {
                                    // An empty description falls back to the station name for the
                                    // current stationId.
                                    trackText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                                }

                                // The plain-text send intent lets any app that accepts shared text
                                // receive the description.
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }

                    return true;
                }

                // The item is only stored and the progress dialog shown. The actual lookup starts
                // in onPrepareDialog for DIALOG_ID_GETTING_TRACK_INFO, and the stored item
                // survives recreation through onSaveInstanceState.
                case MENU_GROUP_TRACK_INFO:
                {
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null)
                        {
                            trackItem.type.isLiveStream();

                            // onPrepareDialog reads the item from this field, so it must be set
                            // before showDialog is called.
                            pendingTrackItem = trackItem;

                            showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }

                    return true;
                }

                // Download-then-play. A play intent for this position is wrapped in a
                // PendingIntent and handed to the cache service together with the download
                // request. Live streams and items that are not downloadable are skipped silently.
                case MENU_GROUP_PLAY_TRACK:
                {
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(position);
                        if ((trackItem != null) && (trackItem.isDownloadable()) && (!trackItem.type.isLiveStream()))
                        {
                            // Each PendingIntent gets its own request code from IdGenerator.
                            // PendingIntent matching ignores extras, so two play intents with
                            // different track indexes would otherwise be treated as the same
                            // intent.
                            int requestCode = IdGenerator.next();
                            Playlist curPlaylist = playlist;
                            String trackTitle = trackItem.title;

                            Intent intent = new Intent("com.dorvavia.Disco.Radio.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", position);
                            intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", PLAYER_TYPE_LOCAL);
                            if (curPlaylist != null)
                            {
                                intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_ID", curPlaylist.id);
                            }
                            intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio165049_PlaylistManager.getPrefix());
                            if ((trackTitle != null) && (!trackTitle.isEmpty()))
                            {
                                intent.putExtra("com.dorvavia.Disco.Radio.extra.TITLE", trackTitle);
                            }

                            // A second PendingIntent, with its own request code, starts the
                            // playlist manager's load of the same JSON file. It travels as an
                            // extra of the play intent.
                            Intent playlistLoadIntent = Radio165049_PlaylistManager.createLoadIntent(this, "Radio165049_playlist.json");
                            intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
                                    IdGenerator.next(), playlistLoadIntent, 0));

                            // If the system returns no PendingIntent, nothing is downloaded and an
                            // error toast is shown instead.
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (autoplayIntent != null)
                            {
                                // If the service is running, tell it to download and update the autoplay intent
                                if (audioCacheService != null)
                                {
                                    // The bound service is called directly. Its flag arguments are
                                    // passed as false and true, with the autoplay intent last.
                                    audioCacheService.download(trackItem.uri, false, true, autoplayIntent);
                                }
                                else
                                {
                                    // Start up AudioCacheService
                                    Intent cacheIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    // Without a bound cache service, the download is requested by
                                    // starting the service with the DOWNLOAD action, the track
                                    // URI, AUTOPLAY true and the PendingIntent to fire.
                                    cacheIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", trackItem.uri);
                                    cacheIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    return true;
                }

                // Play and replay share one path: both make the position current and send a play
                // intent through playTrack.
                case MENU_GROUP_PLAY_ITEM:
                case MENU_GROUP_REPLAY_ITEM:
                {
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();

                    return true;
                }

                case MENU_GROUP_PAUSE_TRACK:
                {
                    // Pause acts only when the service holds this playlist and its current index
                    // is the chosen position. A pause request on any other row is ignored.
                    if ((audioService != null) && (playlist != null))
                    {
                        // Built in two steps so that isCurrentIndex is asked only once the
                        // playlists are known to match.
                        boolean nothingPlaying = (!playlist.isSamePlaylist(audioService.getPlaylist()));
                        if (!nothingPlaying) nothingPlaying = !playlist.isCurrentIndex(position);
                        if (!nothingPlaying)
                        {
                            audioService.playerType = PLAYER_TYPE_LOCAL;
                            audioService.setAutoPlayOnLoad(false);

                            Intent intent = new Intent (audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    return true;
                }

                case MENU_GROUP_STOP_TRACK:
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean nothingPlaying = (!playlist.isSamePlaylist(audioService.getPlaylist()));
                        if (!nothingPlaying) nothingPlaying = !playlist.isCurrentIndex(position);
                        if (!nothingPlaying)
                        {
                            audioService.playerType = PLAYER_TYPE_LOCAL;
                            audioService.setAutoPlayOnLoad(false);

                            Intent intent = new Intent (audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    return true;
                }

                case MENU_GROUP_RESUME_TRACK:
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        // Tracks whether anything changed, so the adapter redraws only when
                        // needed.
                        boolean needNotify = false;

                        boolean nothingPlaying = (!playlist.isSamePlaylist(audioService.getPlaylist()));
                        if (!nothingPlaying) nothingPlaying = !playlist.isCurrentIndex(position);
                        if (!nothingPlaying)
                        {
                            audioService.playerType = PLAYER_TYPE_LOCAL;
                            audioService.setAutoPlayOnLoad(false);
                            // When the chosen row is the service's current track, the service
                            // replays it and the cached progress for that URI is reset to 0.
                            audioService.replay();

                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            needNotify = true;
                        }
                        else if (audioCacheService != null)
                        {
                            // For any other row only the stored progress goes back to 0. No
                            // playback starts.
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            needNotify = true;
                        }

                        // Redraws the rows so the reset progress shows. Nothing redraws when the
                        // service does not hold this list and no cache service is bound.
                        if (needNotify)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    return true;
                }

                case MENU_GROUP_DOWNLOAD_TRACK:
                {
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(position);
                        // Only downloadable items that are not live streams are queued. Other
                        // items are ignored without a message.
                        if ((trackItem != null) && (trackItem.isDownloadable()) && (!trackItem.type.isLiveStream()))
                        {
                            // If the service is running, tell it to download
                            if (audioCacheService != null)
                            {
                                // With the cache service bound, the download is queued directly;
                                // otherwise the service is started with the URI and AUTOPLAY
                                // false.
                                audioCacheService.enqueueDownload(trackItem.uri);
                            }
                            else
                            {
                                // Start up AudioCacheService
                                Intent intent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    return true;
                }

                case MENU_GROUP_CANCEL_DOWNLOAD:
                {
                    // Cancelling needs a bound cache service. Unlike download and delete, there is
                    // no path that starts the service first.
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null)
                        {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }

                    return true;
                }

                case MENU_GROUP_DELETE_TRACK:
                {
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null)
                        {
                            // If the service is running, tell it to delete the item
                            if (audioCacheService != null)
                            {
                                // The same bound-or-start pattern as downloading, using the DELETE
                                // action when the service is not bound.
                                audioCacheService.deleteItem(trackItem.uri);
                            }
                            else
                            {
                                // Start up AudioCacheService
                                Intent intent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }

                    return true;
                }
            }
        }

        // Perform default processing
        return super.onContextItemSelected(item);
    }

    ///////////////////////////////////////////////////
    // onCreate method
    ///////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Call through to super
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all three receivers with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Update our toolbar title
        setToolbarTitle(R.string.Radio165049_activity_title);

        // Prepare view stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The placeholder in audio_main becomes the radio_controls layout.
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated view keeps the id given in its own layout instead
            // of receiving a new one.
            stub.setInflatedId(-1);

            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Setup button listeners
        if (playButton == null)
        {
            // Button references are looked up lazily and cached; updatePlayPauseButtons uses the
            // same lookup-if-null pattern.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // Get our recyclerview
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Not null-checked: the layout must contain R.id.recycler, and several later methods call
        // recyclerView without checking it.
        recyclerView.setHasFixedSize(true);

        // Create a layout manager for the adapter
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get station ID
        if (stationId == -1)
        {
            // -1 means no station has been chosen yet, so the default index is taken.
            stationId = StationNames.getDefaultIndex(this);
        }

        boolean gettingTrackInfo = false;

        // If we are restoring from a previous state, restore the saved values
        if (savedInstanceState != null)
        {
            // Restores the track info dialog state, the last failed stream address, the
            // refresh-menu flags and the status text saved by onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean(PARAM_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(PARAM_LAST_BAD_HTML);
            // A stored item means a track info lookup was running when the state was saved. The
            // progress dialog then runs the lookup again from onPrepareDialog.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(PARAM_GETTING_TRACK_INFO);
            if (pendingTrackItem != null)
            {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(PARAM_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(PARAM_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(PARAM_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(PARAM_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(PARAM_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(PARAM_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(PARAM_TRACK_INFO_SCROLLY, 0);

            // The saved status text is shown again at once, so the title line is not blank until
            // the service reports.
            statusText = savedInstanceState.getString(PARAM_STATUS_TEXT);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(PARAM_PROGRESSWHENREADY);
            needRefresh = savedInstanceState.getBoolean(PARAM_NEEDREFRESH);

            playlistExpandable = savedInstanceState.getBoolean(PARAM_PLAYLISTISEXPANDABLE);
        }

        // Check for a track to play automatically
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null)
        {
            // Read only on a fresh launch, so recreating the activity does not replay the
            // requested track. -1 means no request; playerConnection or refreshList consumes a
            // non-negative value.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // pendingAutoPlay is cleared on every create.
        pendingAutoPlay = false;

        // Check if playlist PlaylistManager service is processing its loading the list
        if (!Radio165049_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Check if our playlist is expandable
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio165049_track_types, R.array.Radio165049_track_files);
            // An expandable playlist goes through the playlist manager service. A plain one is
            // built here synchronously from the four resource arrays.
            if (playlistExpandable)
            {
                // needRefresh keeps the refresh item in the options menu.
                needRefresh = true;

                // Attempt to load the playlist
                long offset = (!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L;
                // The max age is 86,400,000 ms, which is 24 hours. It becomes 0 when the track
                // info dialog is showing or being fetched; in that state the load is requested
                // with an age of 0.
                loadPlaylist(offset);
            }
            else
            {
                // Create the playlist and set the fields we care about
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                // The same name string appears in refreshPlaylist, so both ways of building the
                // list give it the same name.
                pe.name = "Radio165049/radio_playlist_404187_432666_165049";
                pe = pe.fromResources(this, R.array.Radio165049_track_files, R.array.Radio165049_track_titles, R.array.Radio165049_track_descriptions, R.array.Radio165049_track_types);
                pe.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle mode comes from the saved preference when there is one; repeat mode
                // starts OFF.
                pe.shuffleMode = getPlaylistMode();
                pe.repeatMode = Playlist.RepeatMode.OFF;
                // The activity's class name serves as the playlist id, the same id refreshPlaylist
                // gives the list it hands to the manager.
                pe.id = getClass().getName();
                // The built list is shown through refreshList, which creates the adapter on this
                // first call.
                playlist = pe.build();

                // Refresh the list
                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // The manager is already busy, so no new load is started here. On a fresh start
                // the flags are recomputed; on recreation the restored values are kept. The result
                // comes later through PlaylistManagerReceiver.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio165049_track_types, R.array.Radio165049_track_files);
                needRefresh = playlistExpandable;
            }

            // If the playlist is being expanded, show the refresh menu item in progress mode
            if (Radio165049_PlaylistManager.isExpanding(this))
            {
                // Starts the refresh spinner, or, if the options menu is not built yet, leaves
                // progressWhenReady set so onCreateOptionsMenu starts it.
                updateRefreshMenu();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // Set default colors on page
        applyToolbarColors(-1);
    }

    ///////////////////////////////////////////////////
    // onCreateDialog method
    ///////////////////////////////////////////////////
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dlg;

        switch (id)
        {
            case DIALOG_ID_TRACK_INFO:
            {
                // The inflated view is kept in trackInfoView so that onPrepareDialog can fill its
                // children and onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dlg = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // Closing the dialog with OK or by cancelling clears
                                // showingTrackInfo. A dialog that has been dismissed is then not
                                // restored or saved as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }

            case DIALOG_ID_GETTING_TRACK_INFO:
            {
                // An indeterminate spinner shown while onPrepareDialog's lookup runs.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the running lookup and discards the managed dialog. The
                        // next showDialog then builds a fresh one instead of reusing this one.
                        // Nothing happens when no task is stored.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;

                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                });

                dlg = progressDialog;

                break;
            }

            default:
            {
                // Call through to super
                dlg = super.onCreateDialog(id);
            }
        }

        return dlg;
    }

    ///////////////////////////////////////////////////
    // onCreateOptionsMenu method
    ///////////////////////////////////////////////////
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Create the menu
        MenuInflater inflater = getMenuInflater();
        // The share item is pinned to the action bar when enabled and removed otherwise. The
        // refresh item stays only while needRefresh is set.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    // Set appropriate icon
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            // Kept so that updateRefreshMenu and stopProgressUpdates can expand or collapse its
            // action view later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh requested before the menu existed starts its spinner now.
            if (progressWhenReady)
            {
                updateRefreshMenu();
            }

        }
        else
        {
            // Clearing the reference makes updateRefreshMenu record progressWhenReady instead of
            // touching a removed item.
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        // Call through to super method
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    ///////////////////////////////////////////////////
    // onDelayedAdLoad method
    ///////////////////////////////////////////////////
    @Override
    public void onDelayedAdLoad()
    {
        // Call through to super
        super.onDelayedAdLoad();

        // Reloads the content ad into the same container that onCreate used.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    ///////////////////////////////////////////////////
    // onDestroy method
    ///////////////////////////////////////////////////
    @Override
    protected void onDestroy()
    {
        // Cancels any running track info lookup and drops the pending item when the activity is
        // destroyed.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;

        // Only the reference is dropped here; unbinding already happened in onStop.
        audioService = null;

        // Call through to super
        super.onDestroy();
    }

    ///////////////////////////////////////////////////
    // onOptionsItemSelected method
    ///////////////////////////////////////////////////
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.share:
            {
                // The share text is chosen in three steps. The service's now-playing text and
                // shareable URI come first. Next is the local current item. Last is the station
                // name. For example, a service title "Song" with a shareable URI gives the
                // listening_to text for "Song", a space, then the URI.
                String trackText = "";

                // Check for state of audio service
                if ((audioService != null) && (audioService.hasTrack()))
                {
                    // The service title is skipped when it is empty or equals the no_track string,
                    // so a placeholder is never shared as a track name.
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            (!trackTitle.equals(getString(R.string.no_track))))
                    {
                        trackText = getString(R.string.listening_to, trackTitle);
                    }

                    // The space is added only between two non-empty parts, so the URI alone has no
                    // leading space.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasShareableUri())
                    {
                        if (trackText.length() > 0)
                        {
                            trackText += " ";
                        }

                        trackText += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    // Used only when the service has no track and the local list has a current
                    // index (not -1).
                    trackText = getNowPlayingText(playlist.getCurrentItem());
                }

                // If not set, use default
                if (trackText.length() == 0)
                {
                    trackText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, trackText);
                startActivity(intent);

                handled = true;

                break;
            }

            case R.id.shuffle_mode_on:
            {
                // handled stays false for the shuffle items, so after the mode changes the item is
                // also passed to the base class.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off:
            {
                // The repeat items count as handled only when a playlist exists. Otherwise the
                // base class receives them.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = true;
                }
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;

                break;
            }

            case R.id.goto_current_track:
            {
                // This menu entry only shows the no_current_track toast; it does not scroll the
                // list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // Save preferences
                savePreferences();

                // Refresh the list
                refreshPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;

                break;
            }
        }

        // If not handled, call through to super
        if (!handled)
        {
            // Whatever the base class returns is passed on; every case handled above returns true.
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            else
            {
                return false;
            }
        }

        return true;
    }

    ///////////////////////////////////////////////////
    // onPause method
    ///////////////////////////////////////////////////
    @Override
    protected void onPause()
    {
        // The list position saved here is read back by refreshList to scroll to the same row.
        super.onPause();

        // Save preferences
        savePreferences();

        resumeOnRetain = false;
    }

    ///////////////////////////////////////////////////
    // onPrepareDialog method
    ///////////////////////////////////////////////////
    @Override
    protected void onPrepareDialog(int id, Dialog dlg)
    {
        // Call through to super method
        super.onPrepareDialog(id, dlg);

        if (id == DIALOG_ID_TRACK_INFO)
        {
            // Every optional field shows its heading, divider and text only when the field is
            // non-empty, and hides all three otherwise. The title falls back to
            // track_has_no_title.
            if ((showingTrackInfo) && (trackInfoView != null))
            {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    titleTextView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeadingTextView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeadingTextView != null)
                    {
                        artistHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingTextView != null)
                    {
                        artistHeadingTextView.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingTextView = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeadingTextView != null)
                    {
                        albumHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeadingTextView != null)
                    {
                        albumHeadingTextView.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingTextView = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeadingTextView != null)
                    {
                        yearHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeadingTextView != null)
                    {
                        yearHeadingTextView.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null)
                    {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View dividerShoutcast = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeadingTextView != null)
                    {
                        shoutcastHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (dividerShoutcast != null)
                    {
                        dividerShoutcast.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeadingTextView != null)
                    {
                        shoutcastHeadingTextView.setVisibility(View.GONE);
                    }
                    if (dividerShoutcast != null)
                    {
                        dividerShoutcast.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingTextView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeadingTextView != null)
                    {
                        descriptionHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The description is the only field whose scroll position is restored. The
                        // scroll is posted so it runs after layout, when the ScrollView knows its
                        // content height; scrolling earlier would be clamped to 0.
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null)
                        {
                            // Restore the scroll position once laid out
                            scroll.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeadingTextView != null)
                    {
                        descriptionHeadingTextView.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_ID_GETTING_TRACK_INFO)
        {
            // Picks one of three lookups. Live streams use StreamInfoTask, assets use
            // MetadataLoader on an asset file descriptor, and other items use FileInfoTask. With
            // no pending item, the info dialog opens at once with whatever fields are stored.
            final AudioItem item = pendingTrackItem;

            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // hasNewHtml is false for the address that last failed. That address is not
                    // fetched again and the dialog opens with empty stream info instead.
                    if (hasNewHtml(item.uri))
                    {
                        pendingTrackItem = item;

                        // A successful lookup goes to showTrackInfo, which closes the progress
                        // dialog and opens the info dialog on the handler. onError only records
                        // the failing address.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.ResultListener()
                        {
                            @Override
                            public void onResult(final StreamInfo info)
                            {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String html, int reason)
                            {
                                // Only reasons -3 and -1 keep the address in lastBadHtml.
                                if (reason == StreamInfoTask.ERROR_NO_SERVER || reason == StreamInfoTask.ERROR_NOT_STATS_PAGE)
                                {
                                    lastBadHtml = html;
                                }
                            }
                        });
                        // Stored so that cancelling the progress dialog or destroying the activity
                        // can cancel the lookup.
                        infoTask = streamInfoTask;

                        streamInfoTask.execute(new String[]{item.uri});
                    }
                    else
                    {
                        // With empty info, showTrackInfo shows just the item's title and
                        // description, with no stream statistics.
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else
                {
                    pendingTrackItem = item;

                    // Builds the display fields from the returned metadata. A missing title falls
                    // back to the item's own title, and missing artist, album or year become empty
                    // strings, which hides their rows. The stream statistics field is cleared
                    // because this is a file, not a stream.
                    TrackInfoCallback listener = new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo md)
                        {
                            // With a null result every field takes its fallback, so the dialog
                            // still opens with the item title and description.
                            String _trackInfoTitle = null;
                            String _trackInfoArtist = null;
                            String _trackInfoAlbum = null;
                            String _trackInfoYear = null;

                            if (md != null)
                            {
                                _trackInfoTitle = md.title;
                                _trackInfoArtist = md.artist;
                                _trackInfoAlbum = md.album;
                                _trackInfoYear = md.year;
                            }

                            // Save metadata fields
                            trackInfoTitle = (_trackInfoTitle != null) ? _trackInfoTitle : item.title;
                            trackInfoArtist = (_trackInfoArtist != null) ? _trackInfoArtist : "";
                            trackInfoAlbum = (_trackInfoAlbum != null) ? _trackInfoAlbum : "";
                            trackInfoYear = (_trackInfoYear != null) ? _trackInfoYear : "";
                            trackInfoDescription = item.description;
                            trackInfoShoutcast = "";

                            // Clear scroll position
                            trackInfoScrollY = 0;

                            // Both are cleared before the dialog switch, so saving state from here
                            // on no longer records a lookup in progress.
                            infoTask = null;
                            pendingTrackItem = null;

                            if (handler != null)
                            {
                                // The dialog switch is posted to the handler, which was created
                                // with the activity on its main looper, so the dialogs are changed
                                // on that thread.
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_ID_GETTING_TRACK_INFO);

                                        showingTrackInfo = true;
                                        showDialog(DIALOG_ID_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    // Asset file?
                    if (item.isAsset())
                    {
                        // Assets are read through an AssetFileDescriptor, not a URI string.
                        MetadataLoader loader = new MetadataLoader(listener);
                        infoTask = loader;
                        try
                        {
                            String filename = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // An asset path is the playlist folder joined with the item URI when a
                            // folder is set. For example folder "audio" and uri "a.mp3" give
                            // "audio/a.mp3"; a null or empty folder gives "a.mp3". A playlist
                            // that is still loading counts as having no folder.
                            String path = ((folder != null) && (!"".equals(folder))) ? folder + "/" + filename : filename;
                            // openFd throws IOException when the asset cannot be opened, for
                            // example when the path does not exist.
                            loader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException ex)
                        {
                            // On failure the info dialog opens without new track fields being set,
                            // so the fields keep their earlier values.
                            ex.printStackTrace();

                            infoTask = null;
                            pendingTrackItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // Clear scroll position
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(DIALOG_ID_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Non-asset items pass their URI string to FileInfoTask, which reports
                        // back through the same callback.
                        FileInfoTask fileInfoTask = new FileInfoTask(listener);
                        infoTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{item.uri});
                    }
                }
            }
            else if (handler != null)
            {
                // No pending item, for example after the lookup already finished: the progress
                // dialog is replaced by the info dialog straight away.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_ID_GETTING_TRACK_INFO);

                        // Clear scroll position
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(DIALOG_ID_TRACK_INFO);
                    }
                });
            }
        }
    }

    ///////////////////////////////////////////////////
    // onPrepareOptionsMenu method
    ///////////////////////////////////////////////////
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request codes here are the REQUEST_SET_* values that requestSaveWithPermission
        // passed to requestPermissions. pendingPermissionType carries the track position chosen in
        // the context menu.
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
            {
                // Only the first result is checked, because each request asks for the storage
                // permission alone. An empty array, which is possible if the request was
                // interrupted, counts as denied.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneFromItem(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case REQUEST_SET_NOTIFICATION:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneFromItem(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case REQUEST_SET_ALARM:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneFromItem(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
            {
                // Codes other than the three sound requests go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
            }
        }

        // Remove pending request
        pendingPermissionRequest = -1;
        // The pending request is cleared after every result, granted or not, so a later result
        // cannot reuse it.
        pendingPermissionType = -1;
    }

    ///////////////////////////////////////////////////
    // onRestart method
    ///////////////////////////////////////////////////
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on return. EXPANDED triggers a full
        // re-expansion, SAVED a reload from the file with the 24-hour age, and any other status
        // nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio165049_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                // Refresh the entire expansion process
                refreshPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Load the list again with a 24-hour max age
                loadPlaylist(86400000L);
            }
        }
    }

    ///////////////////////////////////////////////////
    // onRestoreInstanceState method
    ///////////////////////////////////////////////////
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

    }

    ///////////////////////////////////////////////////
    // onResume method
    ///////////////////////////////////////////////////
    @Override
    protected void onResume()
    {
        super.onResume();

    }

    ///////////////////////////////////////////////////
    // onRetainCustomNonConfigurationInstance method
    ///////////////////////////////////////////////////
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        resumeOnRetain = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    ///////////////////////////////////////////////////
    // onSaveInstanceState method
    ///////////////////////////////////////////////////
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Call through to super
        super.onSaveInstanceState(outState);

        // A pending item is written only while a lookup is running. onCreate treats its presence
        // as a lookup to resume.
        if (pendingTrackItem != null)
        {
            outState.putParcelable(PARAM_GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(PARAM_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(PARAM_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll position is read from the live dialog view only while the dialog is open.
        // Otherwise the key is not written and onCreate reads the default 0.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View needYScroll = trackInfoView.findViewById(R.id.scrollview);
                if (needYScroll != null)
                {
                    trackInfoScrollY = needYScroll.getScrollY();
                    outState.putInt(PARAM_TRACK_INFO_SCROLLY, trackInfoScrollY);
                }
            }
        }
        // The track info strings are saved whether or not the dialog is open, so reopening it
        // after recreation shows the same text.
        outState.putString(PARAM_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(PARAM_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(PARAM_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(PARAM_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(PARAM_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(PARAM_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // The refresh flags and the status text are restored in onCreate and decide whether the
        // refresh item and its spinner appear.
        outState.putBoolean(PARAM_PROGRESSWHENREADY, progressWhenReady);
        outState.putBoolean(PARAM_NEEDREFRESH, needRefresh);
        outState.putBoolean(PARAM_PLAYLISTISEXPANDABLE, playlistExpandable);
        outState.putString(PARAM_STATUS_TEXT, statusText);
    }

    ///////////////////////////////////////////////////
    // onStart method
    ///////////////////////////////////////////////////
    @Override
    protected void onStart()
    {
        // Call through to the super
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to services
        if (!serviceBound && !serviceBinding)
        {
            // serviceBinding blocks a second bind while the first connection is still pending;
            // playTrack sets the same flag when it binds.
            serviceBinding = true;

            Intent intent = new Intent("com.dorvavia.Disco.Radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", PLAYER_TYPE_LOCAL);

            // The bind intent carries the START action and the local player type. BIND_AUTO_CREATE
            // creates the service if it is not running.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
        {
            // The cache service is bound with a plain explicit intent; cacheConnection sets
            // cacheServiceBound when it connects.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receiver for service notifications
        if (audioServiceReceiver == null)
        {
            // The audio service's state, now-playing text, position, track and error broadcasts
            // all go to one receiver.
            IntentFilter f = new IntentFilter("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED");
            f.addAction("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            f.addAction("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED");
            f.addAction("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED");
            f.addAction("com.dorvavia.Disco.Radio.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                // Registered with LocalBroadcastManager, so only broadcasts sent inside this app's
                // process reach it. onStop unregisters each receiver and nulls it, so each start
                // registers exactly one of each.
                broadcastManager.registerReceiver(audioServiceReceiver, f);
            }
        }

        if (ringtoneReceiver == null)
        {
            // The ringtone service's success and error actions.
            IntentFilter f = new IntentFilter(RINGTONE_SET);
            f.addAction(RINGTONE_ERROR);
            f.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, f);
            }
        }

        if (playlistReceiver == null)
        {
            // The playlist manager's loaded, not-loaded, saved, expanded and error actions.
            IntentFilter f = new IntentFilter(PLAYLIST_LOADED);
            f.addAction(PLAYLIST_NOT_LOADED);
            f.addAction(PLAYLIST_SAVED);
            f.addAction(PLAYLIST_EXPANDED);
            f.addAction(ERROR);
            f.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, f);
            }
        }

        // Update UI (set buttons correctly)
        updatePlaybackUi();
    }

    ///////////////////////////////////////////////////
    // onStop method
    ///////////////////////////////////////////////////
    @Override
    protected void onStop()
    {
        // Call through to super
        super.onStop();

        if (playlistExpandable)
        {
            // The current list is saved when leaving the screen, unless the manager is already
            // saving or expanding.
            if (!Radio165049_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        // If cacheSyncTask, make sure it is no longer running
        if (cacheSyncTask != null)
        {
            // Cancelling stops the sync loop at its next isCancelled check and keeps onPostExecute
            // from redrawing.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from services
        if (serviceBound)
        {
            unbindService(playerConnection);
            // Both flags are reset, so the next onStart binds again.
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Unregister our receivers
        if (audioServiceReceiver != null)
        {
            // Each receiver is nulled after unregistering, which lets onStart register a fresh
            // one.
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Stop blinking and the progress updates; onServiceConnected starts them again
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
        if (currentTimeView != null)
        {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null)
        {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Delete the cached view references
        trackTitleView = null;
        // Both references are dropped. setTrackTitle looks the title view up again, and the
        // Stopped branch of AudioServiceReceiver looks the seek bar up again.
        seekBar = null;

        // Collapses the refresh spinner; the playlist manager is not stopped.
        stopProgressUpdates();
    }

    ///////////////////////////////////////////////////
    // onToolbarSwatchReady method
    ///////////////////////////////////////////////////
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        // -1 means no background color was supplied, so the controls keep their current
        // background.
        if (backgroundColor != -1)
        {
            toolbarSwatchColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }

        // A text color of -1 makes applyToolbarColors take the color from the toolbar theme.
        applyToolbarColors(textColor);
    }

    ///////////////////////////////////////////////////
    // onUserLeaveHint method
    ///////////////////////////////////////////////////
    @Override
    protected void onUserLeaveHint()
    {
    }

    ///////////////////////////////////////////////////
    // setContentView method
    ///////////////////////////////////////////////////
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    ///////////////////////////////////////////////////
    // Defines
    ///////////////////////////////////////////////////

    // Request IDs
    private static final int REQUEST_ALLOW_MODIFY_SETTINGS  = 50;

    /**
     * These values serve both as runtime permission request codes and as the switch keys in
     * onRequestPermissionsResult. They are kept apart from the settings-screen code, 50.
     */
    private static final int REQUEST_SET_RINGTONE           = 1;
    private static final int REQUEST_SET_NOTIFICATION       = 2;
    private static final int REQUEST_SET_ALARM              = 3;

    // Context menu groups
    private static final int MENU_GROUP_SET_RINGTONE        = 1;
    /**
     * Group ids must differ, because onContextItemSelected switches on them.
     * onCreateItemContextMenu here adds only the ringtone, notification, alarm, share and track
     * info groups.
     */
    private static final int MENU_GROUP_SET_NOTIFICATION    = 2;
    private static final int MENU_GROUP_SET_ALARM           = 3;
    private static final int MENU_GROUP_SHARE               = 4;
    private static final int MENU_GROUP_TRACK_INFO          = 6;
    private static final int MENU_GROUP_PLAY_TRACK          = 11;
    private static final int MENU_GROUP_DOWNLOAD_TRACK      = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD     = 13;
    private static final int MENU_GROUP_PLAY_ITEM           = 14;
    private static final int MENU_GROUP_REPLAY_ITEM         = 15;
    private static final int MENU_GROUP_PAUSE_TRACK         = 16;
    private static final int MENU_GROUP_STOP_TRACK          = 17;
    private static final int MENU_GROUP_RESUME_TRACK        = 18;
    private static final int MENU_GROUP_DELETE_TRACK        = 19;

    // Player type passed to the audio service
    private static final int PLAYER_TYPE_LOCAL              = 3;

    // Preference names
    private static final String REPEAT_MODE                 = "REPEAT_MODE";
    /**
     * Keys in the getPrefs preference file. The value is the enum constant's name, which
     * getPlaylistMode turns back into a mode with valueOf.
     */
    private static final String PLAYLIST_MODE               = "PLAYLIST_MODE";

    /**
     * Ids for the managed dialogs used with showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_ID_TRACK_INFO           = 2;
    private static final int DIALOG_ID_GETTING_TRACK_INFO   = 3;

    /**
     * Keys for onSaveInstanceState; onCreate reads the same keys back.
     */
    private static final String PARAM_LAST_BAD_HTML          = "LastBad7Html";
    private static final String PARAM_SHOWING_TRACK_INFO     = "ShowingTrackInfo";
    private static final String PARAM_GETTING_TRACK_INFO     = "GettingTrackInfo";
    private static final String PARAM_PROGRESSWHENREADY      = "StartProgressWhenActionReady";
    private static final String PARAM_NEEDREFRESH            = "NeedRefreshAction";
    private static final String PARAM_PLAYLISTISEXPANDABLE   = "PlaylistIsExpandable";
    private static final String PARAM_STATUS_TEXT            = "StatusText";

    // Track info parameters
    private static final String PARAM_TRACK_INFO_TITLE       = "TrackInfoTitle";
    private static final String PARAM_TRACK_INFO_ALBUM       = "TrackInfoAlbum";
    private static final String PARAM_TRACK_INFO_ARTIST      = "TrackInfoArtist";
    private static final String PARAM_TRACK_INFO_YEAR        = "TrackInfoYear";
    private static final String PARAM_TRACK_INFO_SHOUTCAST   = "TrackInfoShoutcast";
    private static final String PARAM_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String PARAM_TRACK_INFO_SCROLLY     = "TrackInfoScrollY";

    /**
     * The progress updater posts itself again after this many milliseconds for as long as the
     * service is playing.
     */
    private static final long PROGRESS_UPDATE_TIME = 1000L;

    // Ringtone service broadcasts
    private static final String RINGTONE_SET =
            "com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET";
    /**
     * Actions the ringtone service broadcasts; SetRingtoneReceiver listens for both.
     */
    private static final String RINGTONE_ERROR =
            "com.dorvavia.Disco.Radio.SetRingtoneService.ERROR";

    // Playlist manager broadcasts
    private static final String PLAYLIST_LOADED =
            "com.dorvavia.Disco.Radio.Radio165049.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Actions handled by PlaylistManagerReceiver.
     */
    private static final String PLAYLIST_SAVED =
            "com.dorvavia.Disco.Radio.Radio165049.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED =
            "com.dorvavia.Disco.Radio.Radio165049.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_NOT_LOADED =
            "com.dorvavia.Disco.Radio.Radio165049.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ERROR =
            "com.dorvavia.Disco.Radio.Radio165049.PlaylistManager.broadcast.ERROR";

    ///////////////////////////////////////////////////
    // Member variables go here
    ///////////////////////////////////////////////////
    int stationId = -1;
    /**
     * The request code of a sound change waiting for a permission or settings grant; -1 means none
     * is waiting.
     */
    private int pendingPermissionRequest = -1;
    /**
     * The playlist position of the track waiting for that grant; -1 means none.
     */
    private int pendingPermissionType = -1;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * The list shown in the RecyclerView and handed to the service. It is replaced by each loaded
     * or expanded list, and by the service's own instance when both hold the same list.
     */
    private Playlist playlist;
    private CacheSession dialogHandle;
    /**
     * One Toast is reused, so rapid mode changes replace the message instead of queueing several
     * toasts.
     */
    private Toast toast = null;

    // Theme colors
    private int toolbarTextColor = 0xDFFFFFFF;
    private int toolbarSecondaryTextColor = 0xDFFFFFFF;

    // Toolbar properties
    private int toolbarSwatchColor;

    // Ringtone properties
    private boolean ringtoneAllowed = false;
    /**
     * These flags decide which sound entries the context menu offers; share is the only one
     * enabled by default.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;

    // PlaylistManager service properties
    private Radio165049.SetRingtoneReceiver ringtoneReceiver;
    private Radio165049.PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private Radio165049.PlaylistCacheSyncTask cacheSyncTask;

    // Track info properties
    AudioItem pendingTrackItem;
    /**
     * The info dialog's content view. onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * The running track info lookup, or null. It is cancelled by the progress dialog's cancel
     * listener and by onDestroy.
     */
    TrackInfoTask infoTask;

    /**
     * The stream address that last failed with the two errors StreamInfoTask's onError records.
     * Volatile so a write on one thread is seen by others.
     */
    volatile String lastBadHtml;
    /**
     * The description's scroll offset, saved on rotation and restored by a posted scrollTo.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Audio service properties
    private AudioService audioService;
    private Radio165049.AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound is true between onServiceConnected and onStop or a disconnect; serviceBinding
     * is true from the bind call until onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * A track position to play once the service and playlist are both ready; -1 means none.
     */
    private int autoPlayTrack = -1;
    private boolean pendingAutoPlay;
    private boolean resumeOnRetain;
    /**
     * Also read by PlaylistCacheSyncTask through its activity field.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Set by cacheConnection. Null until the first connection, which many actions use to choose
     * between calling the service and starting it with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    private int displayRotation = -1;
    /**
     * Created with the activity on the main looper; the track info callbacks post their dialog
     * changes here.
     */
    private final Handler handler = new Handler();

    // Refresh menu and playlist expansion state
    private boolean progressWhenReady;
    /**
     * needRefresh keeps the refresh menu item. progressWhenReady records a refresh started before
     * that item existed.
     */
    private boolean needRefresh;
    /**
     * True when the resource arrays describe a list that the playlist manager must expand.
     */
    private boolean playlistExpandable;
    /**
     * True while the track info dialog is open; the OK and cancel listeners clear it.
     */
    boolean showingTrackInfo;
    private MenuItem refreshMenuItem;
    /**
     * The text last shown in the title view. It is saved with the state and compared with the
     * no_track string by the audio receiver.
     */
    private String statusText;

    /**
     * The next visibility the blink timer applies to the time view.
     */
    private boolean blinkVisible = false;

    ///////////////////////////////////////////////////
    // Audio service connection
    ///////////////////////////////////////////////////
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // Get binder, set main service property
            ServiceBinder binder = (ServiceBinder)service;
            // The binder holds a reference to the service, which is read here. serviceRef.get()
            // may in principle return null, so later uses check audioService.
            audioService = (AudioService)binder.serviceRef.get();

            // Marked bound before the UI update, so that a later playTrack does not bind again.
            serviceBound = true;

            // Update transport buttons
            updatePlaybackUi();

            // If the player is already paused, blink the track position
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
            {
                // A paused track shows a blinking time instead of a static one.
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }

            // Check if we are supposed to be playing this list
            if ((playlist != null) && (audioService != null))
            {
                // Decides whose list wins. A non-empty service list for the same playlist is
                // adopted, so both sides share one object and one current index. A non-empty
                // different list is left alone. An empty or missing list is replaced by this
                // activity's list.
                Playlist curPlaylist = audioService.getPlaylist();

                if ((curPlaylist != null) && (curPlaylist.size() != 0))
                {
                    if (playlist.isSamePlaylist(curPlaylist))
                    {
                        // After this assignment the activity and the service share one Playlist
                        // object, so cursor moves on either side show up on the other.
                        playlist = curPlaylist;

                        audioService.playerType = PLAYER_TYPE_LOCAL;
                        audioService.setAutoPlayOnLoad(false);

                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(curPlaylist);
                        }
                    }
                }
                else
                {
                    // The service had no usable list, so it receives this one without starting
                    // playback.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_LOCAL;
                    audioService.setAutoPlayOnLoad(false);
                }

                // Start playing as requested
                if (autoPlayTrack >= 0)
                {
                    // A requested track plays now that the service is bound. The request is
                    // cleared so a reconnect does not play it again.
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // Get binder, set cache service property
            ServiceBinder binder = (ServiceBinder)service;
            // The service reference is read from the binder as it is for the player connection.
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;

            // Points the service at its cache data files, then starts a sync of this playlist
            // against the cache.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.prefetch("Radio165049_cache.dat");
            // The task reads the activity's fields through its activity field, which must be set
            // before execute.
            cacheSyncTask = new PlaylistCacheSyncTask();
            cacheSyncTask.activity = Radio165049.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // A disconnect also clears dialogHandle.
            dialogHandle = null;
        }
    };

    // Toggles the visibility of the current time while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // Each tick flips the time view. blinkVisible starts false, so the first tick
                // hides the time, the second shows it, and so on until the timer stops.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time while playing
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                // With a seek bar, both the bar and the time are updated and the next run is
                // posted on the bar. Without one, only the time text updates and the next run is
                // posted on the time view. onStop removes the updater from both views.
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 shows "0:00". Any other value is formatted by
                    // TimeFormatter, which gets milliseconds-based positions from the service.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // The updater posts itself again only while playing, so a pause or stop ends
                    // the loop until updatePlaybackUi starts it again.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_TIME);
                    }
                    return;
                }

                int position = audioService.getCurrentPosition();
                if (position != -1)
                {
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    currentTimeView.postDelayed(progressUpdater, PROGRESS_UPDATE_TIME);
                }
            }
        }
    };

    ///////////////////////////////////////////////////
    // getNowPlayingText method
    ///////////////////////////////////////////////////
    private String getNowPlayingText(AudioItem currentItem)
    {
        // Builds "title (album, artist, year)" from the non-empty parts, adds the URI when it can
        // be shared, and formats the result with listening_to. For example, title "Song", album
        // "A", no artist, year "1999" gives "Song (A, 1999)".
        String nowPlaying = "";

        if (currentItem != null)
        {
            // Add title
            if ((currentItem.title != null) && (currentItem.title.length() > 0))
            {
                String trackTitle = currentItem.title;

                // Add track information if present
                String trackInfoAlbum = currentItem.album;
                String trackInfoArtist = currentItem.artist;
                String trackInfoYear = currentItem.year;

                // A part counts as present only when it is non-null and non-empty. With none
                // present the parentheses are left out entirely.
                boolean haveAlbum = (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0);
                boolean haveArtist = (trackInfoArtist != null) && (trackInfoArtist.length() > 0);
                boolean haveYear = (trackInfoYear != null) && (trackInfoYear.length() > 0);

                if (haveAlbum || haveArtist || haveYear)
                {
                    trackTitle += " (";
                    if (haveAlbum)
                    {
                        trackTitle += trackInfoAlbum;
                        if (haveArtist)
                        {
                            trackTitle += ", " + trackInfoArtist;
                        }
                        if (haveYear)
                        {
                            trackTitle += ", " + trackInfoYear;
                        }
                    }
                    else if (haveArtist)
                    {
                        trackTitle += trackInfoArtist;
                        if (haveYear)
                        {
                            trackTitle += ", " + trackInfoYear;
                        }
                    }
                    else
                    {
                        if (haveYear)
                        {
                            trackTitle += trackInfoYear;
                        }
                    }
                    trackTitle += ")";
                }

                // Add the URI
                if (currentItem.hasShareableUri())
                {
                    // The title is non-empty in this branch, so the URI always follows a single
                    // space.
                    if (trackTitle.length() > 0)
                    {
                        trackTitle += " ";
                    }

                    trackTitle += currentItem.uri;
                }

                nowPlaying = trackTitle;
            }
            else
            {
                // Use the URI if present
                if ((currentItem.uri != null) && (currentItem.uri.length() > 0))
                {
                    // An untitled item falls back to its URI. An item with neither leaves
                    // nowPlaying empty, and the format string is then filled with "".
                    nowPlaying = currentItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    ///////////////////////////////////////////////////
    // hasNewHtml method
    ///////////////////////////////////////////////////
    private boolean hasNewHtml(String url)
    {
        // False for a null address and for the one that last failed, so onPrepareDialog does not
        // fetch that address again.
        return (url != null) && !url.equals(lastBadHtml);
    }

    ///////////////////////////////////////////////////
    // requestSaveWithPermission method
    ///////////////////////////////////////////////////
    private void requestSaveWithPermission(int requestCode, int itemId)
    {
        // Stores the request first, because the permission result and the rationale dialog's
        // buttons read it later. With storage permission already held, the sound is set at once
        // and the request cleared; otherwise the system permission prompt is raised, after an
        // explanation dialog when Android asks for one.
        boolean hasPermission = true;

        // Save parameters
        pendingPermissionRequest = requestCode;
        // itemId is a playlist position, not a ringtone type.
        pendingPermissionType = itemId;

        // Setting a sound needs write access to external storage; SetRingtoneService receives the
        // item once this permission is held.
        int permissionLevel = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionLevel != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case Dialog.BUTTON_POSITIVE:
                            {
                                // The stored request code doubles as the permission request code,
                                // so onRequestPermissionsResult can switch on it.
                                ActivityCompat.requestPermissions(Radio165049.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);

                                break;
                            }

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                            {
                                // Declining the explanation drops the request, so no result will
                                // arrive for it.
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;

                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionRequest);
            }

            // The stored values stay in place for onRequestPermissionsResult, which clears them.
            hasPermission = false;
        }

        if (hasPermission)
        {
            // Codes other than the three sound requests change nothing, but still clear the
            // pending request below.
            switch (requestCode)
            {
                case REQUEST_SET_RINGTONE:
                {
                    setRingtoneFromItem(itemId, RingtoneManager.TYPE_RINGTONE);

                    break;
                }

                case REQUEST_SET_NOTIFICATION:
                {
                    setRingtoneFromItem(itemId, RingtoneManager.TYPE_NOTIFICATION);

                    break;
                }

                case REQUEST_SET_ALARM:
                {
                    setRingtoneFromItem(itemId, RingtoneManager.TYPE_ALARM);

                    break;
                }
            }

            // Remove pending request
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    ///////////////////////////////////////////////////
    // loadPlaylist method
    ///////////////////////////////////////////////////
    private void loadPlaylist(long loadAge)
    {
        // Starts the manager's LOAD action for the JSON file with a maximum age in milliseconds.
        // The receiver handles PLAYLIST_LOADED and PLAYLIST_NOT_LOADED; a not-loaded reply
        // triggers refreshPlaylist.
        Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio165049.PlaylistManager.action.LOAD", null, this, Radio165049_PlaylistManager.class);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio165049_playlist.json");
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", loadAge);
        startService(intent);
    }

    ///////////////////////////////////////////////////
    // savePlaylist method
    ///////////////////////////////////////////////////
    private void savePlaylist()
    {
        Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio165049.PlaylistManager.action.SAVE", null, this, Radio165049_PlaylistManager.class);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio165049_playlist.json");
        // The list does not travel in the intent. It is handed over through the manager's static
        // current-playlist slot, which must be set before the service starts.
        Radio165049_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    ///////////////////////////////////////////////////
    // requestWriteSettingsPermission method
    ///////////////////////////////////////////////////
    private void requestWriteSettingsPermission(int requestCode, int itemId)
    {
        // Save parameters
        pendingPermissionRequest = requestCode;
        // Stores the request, then asks the user before opening the system screen.
        // onActivityResult picks the request up when that screen returns.
        pendingPermissionType = itemId;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case Dialog.BUTTON_POSITIVE:
                    {
                        // ACTION_MANAGE_WRITE_SETTINGS with a package: URI opens this app's own
                        // page for the modify-system-settings grant.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dorvavia.Disco.Radio"));
                        // The result returns with REQUEST_ALLOW_MODIFY_SETTINGS. The screen
                        // returns no grant in its result, so onActivityResult checks
                        // canWriteSettings instead.
                        startActivityForResult(intent, REQUEST_ALLOW_MODIFY_SETTINGS);

                        break;
                    }

                    case Dialog.BUTTON_NEGATIVE:
                    default:
                    {
                        // Declining leaves nothing waiting.
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;

                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        });
    }

    ///////////////////////////////////////////////////
    // showTrackInfo method
    ///////////////////////////////////////////////////
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        // Clearing the task and pending item first means a state save after this point records no
        // lookup in progress.
        infoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Delete our dialog
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);

                    // Set track info
                    String trackTitle;
                    String shoutcastText;

                    // Compared by reference with the value StreamInfo.empty() returns, so only
                    // that object counts as having no stream data.
                    if ((info != null) && (info != StreamInfo.empty()))
                    {
                        String newLine = System.getProperty("line.separator");

                        // A non-empty song title goes below the station title after a blank line,
                        // giving "Station", an empty line, then "Song". An empty song title leaves
                        // just the item title.
                        trackTitle = (info.getSongTitle().length() > 0) ? item.title + newLine + newLine + info.getSongTitle() : item.title;

                        // A non-zero status reads as online. The statistics lines follow: current
                        // and unique listeners, peak, maximum and bitrate, each on its own line.
                        shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
                        shoutcastText += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine;
                        shoutcastText += getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine;
                        shoutcastText += getString(R.string.metadata_max_listeners, info.maxListeners) + newLine;
                        shoutcastText += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackTitle = item.title;
                        shoutcastText = "";
                    }

                    // Save metadata fields
                    trackInfoTitle = trackTitle;
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The artist, album and year rows are hidden for streams; the item's
                    // description is still shown.
                    trackInfoDescription = item.description;

                    // Clear scroll position
                    trackInfoScrollY = 0;

                    // Launch dialog
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    ///////////////////////////////////////////////////
    // setPlaylistMode method
    ///////////////////////////////////////////////////
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText)
    {
        // Update playlist variables if present
        if (playlist != null)
        {
            // Both the local list and the service's list are updated; they may be the same object
            // after playerConnection adopted the service's list.
            playlist.shuffleMode = mode;
        }

        Playlist curPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (curPlaylist != null)
        {
            curPlaylist.shuffleMode = mode;
        }

        // Save shuffle mode as a preference
        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                // Stored by enum name; getPlaylistMode turns it back with valueOf, and onCreate
                // and refreshPlaylist use it for new lists.
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        // Check if we want to send the user information
        if ((toastText != null) && (toastText.length() > 0))
        {
            // The options menu passes null, so only the shuffle button shows a toast.
            showToast(toastText);
        }
    }

    ///////////////////////////////////////////////////
    // setRepeatMode method
    ///////////////////////////////////////////////////
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        // The service receives repeat mode through its setter; shuffle mode is written straight
        // onto its playlist.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        // Update playlist variables if present
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        // Save repeat mode as a preference
        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                // The repeat mode is saved under REPEAT_MODE. onCreate and refreshPlaylist still
                // start new lists with repeat OFF.
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        // Check if we want to send the user information
        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    ///////////////////////////////////////////////////
    // showToast method
    ///////////////////////////////////////////////////
    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            // The first call creates a short Toast with empty text. Later calls only change the
            // text and show the same instance again.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    ///////////////////////////////////////////////////
    // showConfirmDialog method
    ///////////////////////////////////////////////////
    private void showConfirmDialog(String messageText, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and switches on the which argument. Dismissing the
        // dialog without a button goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(messageText)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    ///////////////////////////////////////////////////
    // updatePlayPauseButtons method
    ///////////////////////////////////////////////////
    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only while playing and while the service holds this playlist. Playback of
        // another list shows the play button here.
        boolean showPause = (playing && isPlayingThisPlaylist());

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            // Exactly one of play and pause is visible, since each is set to the opposite of the
            // other.
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Receiver for results of the ringtone service
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (RINGTONE_SET.equals(action))
            {
            }
            else if (RINGTONE_ERROR.equals(action))
            {
            }
        }
    }

    ///////////////////////////////////////////////////
    // getRingtoneTypeName method
    ///////////////////////////////////////////////////
    private String getRingtoneTypeName(int ringtoneType)
    {
        int id;

        // Maps the three RingtoneManager types to labels for error toasts. Any other type throws
        // IllegalArgumentException. setRingtoneFromItem passes only these three.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                id = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                id = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                id = R.string.alarm_sound;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(id);
    }

    ///////////////////////////////////////////////////
    // getEventName method
    ///////////////////////////////////////////////////
    private static String getEventName()
    {
        // Returns "radio_event": "Radio" lowercased with "_event" added.
        return "Radio".toLowerCase() + "_event";
    }

    ///////////////////////////////////////////////////
    // refreshPlaylist method
    ///////////////////////////////////////////////////
    private void refreshPlaylist()
    {
        // Fire off the PlaylistManager now
        Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio165049.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio165049_PlaylistManager.class);

        // The list handed to the manager here is built with only its name, source, modes and id
        // set. The track data reaches the manager as the resource array ids in the intent.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.name = "Radio165049/radio_playlist_404187_432666_165049";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getPlaylistMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.id = getClass().getName();

        // As in savePlaylist, the list is handed over through the static slot before the service
        // starts.
        Radio165049_PlaylistManager.setCurrentPlaylist(pe.build());

        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio165049_track_files);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio165049_track_titles);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio165049_track_descriptions);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio165049_track_types);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio165049_playlist.json");
        // Asks the manager to write the expanded list to the JSON file. PLAYLIST_EXPANDED then
        // refreshes the screen and stops the spinner.
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show refresh progress
        updateRefreshMenu();
    }

    ///////////////////////////////////////////////////
    // refreshList method
    ///////////////////////////////////////////////////
    private void refreshList()
    {
        // Builds the adapter on the first call and swaps the playlist into the existing adapter
        // after that. Then it restores the scroll position, starts a cache sync and plays any
        // pending autoplay request.
        if (recyclerView == null)
        {
            return;
        }

        // Create and set new adapter
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio165049));
        }
        else
        {
            // Update dataset
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll view to item
        SharedPreferences settings = getPreferences(0);
        if (settings != null)
        {
            // listIndex is written by savePreferences; without a saved value the list opens at row
            // 0.
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
        // Each refresh starts a new cache sync when the cache service is bound.
        if (audioCacheService != null)
        {
            cacheSyncTask = new PlaylistCacheSyncTask();
            cacheSyncTask.activity = Radio165049.this;
            cacheSyncTask.execute();
        }

        // Play a requested track, if any
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // A requested track plays only when the service is stopped, or paused on another
                // list. It does not interrupt something already playing or paused on this list.
                if ((audioService.isStopped()) || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }

                // The request is consumed even when it was not played, so it cannot fire later.
                autoPlayTrack = -1;
            }
            else if (pendingAutoPlay)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
            }
            else
            {
                return;
            }

            pendingAutoPlay = false;
        }
    }

    ///////////////////////////////////////////////////
    // getPrefs method
    ///////////////////////////////////////////////////
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.dorvavia.Disco.Radio.AudioActivity", MODE_PRIVATE);
    }

    ///////////////////////////////////////////////////
    // getPlaylistMode method
    ///////////////////////////////////////////////////
    private Playlist.ShuffleMode getPlaylistMode()
    {
        // A saved mode wins over the in-memory one. valueOf throws IllegalArgumentException for a
        // stored name that is not a ShuffleMode constant.
        String savedMode = getPrefs().getString(PLAYLIST_MODE, null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (mode == null)
        {
            // Check if we have a local playlist or a service playlist
            if (playlist != null)
            {
                // With nothing saved, the mode comes from the local list, then from the service,
                // then defaults to SEQUENTIAL.
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    ///////////////////////////////////////////////////
    // savePreferences method
    ///////////////////////////////////////////////////
    private void savePreferences()
    {
        // Save list index
        if (layoutManager != null)
        {
            // Saves the first fully visible row. NO_POSITION, which is -1, for example when no row
            // is fully visible, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }

            SharedPreferences settings = getPreferences(0);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        // The playback state name and current index are stored only when a
                        // playlist exists; the list index is stored either way.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    ///////////////////////////////////////////////////
    // isPlayingThisPlaylist method
    ///////////////////////////////////////////////////
    private boolean isPlayingThisPlaylist()
    {
        boolean playingThisPlaylist = (audioService != null) && (playlist != null);
        if (playingThisPlaylist)
        {
            // True only when both exist and isSamePlaylist matches this list with the service's
            // list.
            playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return playingThisPlaylist;
    }

    ///////////////////////////////////////////////////
    // canWriteSettings method
    ///////////////////////////////////////////////////
    private boolean canWriteSettings()
    {
        // The system-settings write grant exists from API 23 (M). Earlier versions need no such
        // grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        // Default to being able to write
        return true;
    }

    ///////////////////////////////////////////////////
    // hasTelephony method
    ///////////////////////////////////////////////////
    private boolean hasTelephony()
    {
        TelephonyManager phoneManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having telephony. Only a reported PHONE_TYPE_NONE
        // counts as no phone.
        return ((phoneManager == null) || (phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    ///////////////////////////////////////////////////
    // updateRefreshMenu method
    ///////////////////////////////////////////////////
    private void updateRefreshMenu()
    {
        // Expanding the action view shows the refresh progress. Without a menu item yet, the flag
        // makes onCreateOptionsMenu do it later.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            progressWhenReady = false;
        }
        else
        {
            // Remember to start progress when the item is created
            progressWhenReady = true;
        }
    }

    ///////////////////////////////////////////////////
    // stopProgressUpdates method
    ///////////////////////////////////////////////////
    private void stopProgressUpdates()
    {
        // Collapses the refresh item's action view and clears the deferred flag, so a later menu
        // build starts no spinner.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    ///////////////////////////////////////////////////
    // applyToolbarColors method
    ///////////////////////////////////////////////////
    private void applyToolbarColors(int textColor)
    {
        // -1 asks for the text color of the toolbar theme. If the theme has no toolbar style, the
        // previous color stays.
        if (textColor == -1)
        {
            int toolbarStyle = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0)
            {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarStyle));
                toolbarTextColor = textColor;
            }
        }
        else
        {
            toolbarTextColor = textColor;
        }

        toolbarSecondaryTextColor = toolbarTextColor;
        int toolbarStyle = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0)
        {
            toolbarSecondaryTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarStyle), toolbarTextColor);
        }

        // Format play/pause buttons
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
        {
            // SRC_IN tints the button images with the text color and keeps their shape.
            playButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        // Set track title color
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(toolbarTextColor);
        }

        // Set time current color
        TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
        {
            timeCurrentView.setTextColor(toolbarTextColor);
        }

        // Format stop button
        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null)
        {
            stopButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    ///////////////////////////////////////////////////
    // setRingtoneFromItem method
    ///////////////////////////////////////////////////
    private void setRingtoneFromItem(int position, int ringtoneType)
    {
        // A sound is set only when external storage is mounted, the position is valid, the item is
        // not a live stream, and, for a ringtone, the device has telephony. Each failed check
        // shows its own toast.
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (mounted)
        {
            if (playlist != null)
            {
                AudioItem selectedItem = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
                if (selectedItem != null)
                {
                    if (selectedItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Notification and alarm sounds are allowed without telephony; only the
                        // ringtone type needs a phone.
                        boolean setRingtone = hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE);
                        if (setRingtone)
                        {
                            // Start a service in the background to set the ringtone
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The service receives the item, the playlist folder and the ringtone
                            // type. It replies with the RINGTONE_SET or RINGTONE_ERROR broadcast.
                            intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    ///////////////////////////////////////////////////
    // updatePlaybackUi method
    ///////////////////////////////////////////////////
    private void updatePlaybackUi()
    {
        // Acts only when the service holds this playlist, so the controls never reflect another
        // list's playback.
        if (audioService != null)
        {
            if (isPlayingThisPlaylist())
            {
                if (audioService.hasTrack())
                {
                    // Set title if not set already
                    if (trackTitleView == null)
                    {
                        // The title is refreshed only when its view reference is null, which
                        // happens after onStop or playTrack cleared it. NOW_PLAYING_TEXT_CHANGED
                        // covers the other updates.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Update time text
                    int position = audioService.getCurrentPosition();
                    // -1 from the service shows "0:00".
                    setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

                    // Kick off the UI updater
                    if (audioService.isPlaying())
                    {
                        // Starts the progress loop only while playing; progressUpdater continues
                        // it from there.
                        if (currentTimeView != null)
                        {
                            currentTimeView.postDelayed(progressUpdater, PROGRESS_UPDATE_TIME);
                        }
                    }
                }
                else
                {
                    setTimeText("0:00");
                }

                // Update play/pause buttons
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    ///////////////////////////////////////////////////
    // setTimeText method
    ///////////////////////////////////////////////////
    private void setTimeText(String txt)
    {
        // The view is looked up lazily and cached; a layout without time_current leaves it null
        // and skips the update.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(txt);
        }
    }

    ///////////////////////////////////////////////////
    // setTrackTitle method
    ///////////////////////////////////////////////////
    private void setTrackTitle(String title)
    {
        // Save title
        statusText = title;

        // The lookup is repeated after onStop or playTrack set the reference to null.
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    ///////////////////////////////////////////////////
    // playTrack method
    ///////////////////////////////////////////////////
    private void playTrack(int position)
    {
        // Update playlist
        if (playlist != null)
        {
            // The list's cursor moves even when the item lookup below fails.
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        // The item is read through the adapter, so the adapter must already exist; refreshList
        // creates it.
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);

                audioService.playerType = PLAYER_TYPE_LOCAL;

                audioService.setAutoPlayOnLoad(false);

                // The play intent carries only the track index. The service reads the list set on
                // the line above.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", position);
                startService(intent);

                // Null out the TextView so the title is reset the next time the UI updates
                trackTitleView = null;

                // If the service was not already bound, bind now; otherwise update the UI
                if (!serviceBound)
                {
                    // When not yet bound, the play intent doubles as the bind intent and the UI
                    // refreshes in onServiceConnected. When bound, the UI refreshes now.
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }

    ///////////////////////////////////////////////////
    // updateServicePlaylist method
    ///////////////////////////////////////////////////
    private void updateServicePlaylist(Playlist newList)
    {
        // Replaces the service's list with newList and keeps the playing track's position. The
        // index is carried over only when the service's list differs from playlist but is the same
        // playlist as newList. The playback state is copied whenever the service had a list.
        if ((audioService != null) && (newList != null))
        {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null)
            {
                Playlist.ensureInitialized();

                if (!oldList.isEqualTo(playlist))
                {
                    // A different playlist in the service is left untouched; the method returns
                    // without calling setPlaylist.
                    if (!oldList.isSamePlaylist(newList))
                    {
                        return;
                    }

                    // Carry over the current track index
                    int index = oldList.getCurrentIndex();
                    // The old index is kept when it still points at the service's current item.
                    // Otherwise the item is searched in newList, first as an item and then by URI.
                    // For example, if the old list's index 3 no longer holds the playing track,
                    // indexOf finds its new slot.
                    if ((index == -1) || (!AudioItem.areSame(oldList.getItem(index), audioService.getCurrentItem())))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newList.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newList.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or one past the end of the new list leaves newList's cursor
                    // unchanged.
                    if (newList.isValidIndex(index))
                    {
                        newList.setCurrentIndex(index);
                    }
                }

                // Update with playback state
                newList.playbackState = audioService.getPlaybackState();
            }

            // Set the new playlist
            audioService.setPlaylist(newList);
            // The local player type goes along with each list swap.
            audioService.playerType = PLAYER_TYPE_LOCAL;
        }
    }

    ///////////////////////////////////////////////////
    // cacheFileExists method
    ///////////////////////////////////////////////////
    private boolean cacheFileExists(String fileName)
    {
        // True only with a bound service, a non-empty name, and a file that exists at the path the
        // service gives for that name.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Receiver for broadcasts from the playlist manager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // A finished load replaces the playlist and keeps the old repeat mode and the saved
            // shuffle mode. The new list then goes to the service, redraws the rows, is saved back
            // to the file and refreshes the controls.
            if (PLAYLIST_LOADED.equals(action))
            {
                boolean gettingNow = false;

                if (audioService != null)
                {
                    // Computed before playlist is replaced, so it compares the service's list with
                    // the old list. It is true when the service has no list or already holds this
                    // one.
                    gettingNow = ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                }

                // Defaults
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Shuffle comes from the preference through getPlaylistMode, read while the old
                // list is still in place.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The loaded list is read from the manager's static slot; a null slot leaves the
                // screen unchanged.
                Playlist newList = Radio165049_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {
                    // Update playlist
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Swap out the playlist in the audio service
                    updateServicePlaylist(playlist);

                    // Also runs any pending autoplay against the new list.
                    refreshList();

                    // Save to local storage
                    savePlaylist();

                    // A service that had no list or had this one receives the new list directly,
                    // after updateServicePlaylist has carried its index over.
                    if (gettingNow)
                    {
                        if (audioService != null)
                        {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = PLAYER_TYPE_LOCAL;
                        }
                    }

                    // Update play/pause buttons
                    updatePlaybackUi();

                    // Start blinking if the audio service is already paused
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if (PLAYLIST_NOT_LOADED.equals(action))
            {
                // With no stored list available, the playlist is expanded again from the resource
                // arrays.
                refreshPlaylist();
            }
            else if (PLAYLIST_EXPANDED.equals(action))
            {
                // Same replacement as a load, without saving: the expand request asked the manager
                // to save after expanding. The refresh spinner stops at the end, even when no list
                // came back.
                boolean gettingNow = false;

                if (audioService != null)
                {
                    gettingNow = ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                }

                // Defaults
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newList = Radio165049_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Swap out the playlist in the audio service
                    updateServicePlaylist(playlist);

                    refreshList();

                    if (gettingNow)
                    {
                        if (audioService != null)
                        {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = PLAYER_TYPE_LOCAL;
                        }
                    }
                }

                // Update the refresh menu item
                stopProgressUpdates();
            }
            else if (PLAYLIST_SAVED.equals(action))
            {
            }
            else if (ERROR.equals(action))
            {
                // The status extra must be a PlaylistStatus name; valueOf throws
                // IllegalArgumentException for any other string.
                String status = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    switch (PlaylistStatus.valueOf(status))
                    {
                        // Only an expansion error changes the screen; loading and saving errors
                        // are ignored.
                        case ERROR_EXPANDING:
                        {
                            // Stop the refresh animation
                            stopProgressUpdates();

                            break;
                        }

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Receiver for broadcasts from the audio cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receiver for broadcasts from the audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every broadcast is ignored unless the service holds this playlist, so another list's
            // playback never changes these controls.
            String action = intent.getAction();

            // Check if our audio service is playing the correct playlist
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            else if ("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.STATE");
                intent.getIntExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 0);

                // STATE must carry an AudioService.PlaybackState name. valueOf throws NullPointerException
                // for a missing extra and IllegalArgumentException for an unknown name.
                AudioService.PlaybackState currentState = AudioService.PlaybackState.valueOf(state);
                // Paused blinks the time. Playing refreshes the whole UI and stops the blink.
                // Preparing shows the new title and resets the time. Stopped resets the time and
                // bar and clears the title.
                switch (currentState)
                {
                    case Paused:
                    {
                        // Update buttons
                        updatePlayPauseButtons(false);

                        // Blink the track position as our indicator
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }

                        break;
                    }

                    // updatePlaybackUi also restarts the progress loop, which the pause had ended.
                    case Playing:
                    {
                        // Update all of our UI
                        updatePlaybackUi();

                        // Update buttons
                        updatePlayPauseButtons(true);

                        // Make sure the track position is visible
                        if (blinkTimer != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;
                    }

                    // Preparing already shows the pause button, so a quick tap can pause the track
                    // before playback starts.
                    case Preparing:
                    {
                        // Update title
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Update buttons
                        updatePlayPauseButtons(true);

                        // Make sure the track position is visible
                        if (blinkTimer != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // Reset seek bar
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        // Reset time text
                        setTimeText("0:00");

                        break;
                    }

                    // The seek bar is looked up again here because onStop drops the reference.
                    case Stopped:
                    {
                        // Reset the seekbar and time
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        // Reset time text
                        setTimeText("0:00");

                        // Update buttons
                        updatePlayPauseButtons(false);

                        // Ensure the track position is visible
                        if (blinkTimer != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // Clear the track title unless it shows "no track"
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        {
                            // The title is cleared only when it is not the no_track placeholder,
                            // so that placeholder stays on screen.
                            setTrackTitle("");
                        }

                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                // Each state change redraws the rows so their play state icons follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position extra counts as 0, which shows "0:00".
                    int position = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    // Update current time
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Set new title
                String nowPlayingText = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the no_track placeholder.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                {
                    // While stopped, any other title is blanked unless the placeholder is already
                    // showing.
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.dorvavia.Disco.Radio.broadcast.ERROR".equals(action))
            {
                // Show the error message
                String status = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE");
                // The error message replaces the title; it is saved as statusText like any other
                // title.
                if (status != null)
                {
                    setTrackTitle(status);
                }
            }
        }
    }

    ///////////////////////////////////////////////////
    // PlaylistCacheSyncTask class
    ///////////////////////////////////////////////////
    final class PlaylistCacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose fields the task reads and writes. It must be set before execute, as
         * both callers do.
         */
        Radio165049 activity;

        //////////////////////
        // onCancelled method
        //////////////////////
        @Override
        protected final void onCancelled()
        {
        }

        /////////////////////////////
        // doInBackground method
        /////////////////////////////
        @Override
        protected final Object doInBackground(Object[] ignored)
        {
            // Snapshots of the activity's fields taken on the background thread; the cache service
            // field is read again on each call.
            Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            // Any change to a cache entry sets this flag, and onPostExecute then redraws the list.
            boolean updated = false;

            // Nothing is checked without both a playlist and a bound cache service.
            if ((currentPlaylist != null) && (activity.audioCacheService != null))
            {
                // A queued entry starts downloading only when NetworkState allows downloads.
                boolean canDownload = NetworkState.isDownloadAllowed();

                if (audioService != null)
                {
                    // Check if playing this playlist
                    boolean isPlaying = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // The empty item is a placeholder when another list is playing. isCurrentTrack
                    // only matters where isPlaying is also tested, so the placeholder never marks
                    // a row as current.
                    AudioItem currentItem = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = currentPlaylist.size();
                    // The loop checks isCancelled before each item, so onStop's cancel stops it
                    // partway through.
                    for (int index = 0; (index < trackCount) && !isCancelled(); index++)
                    {
                        AudioItem item = currentPlaylist.getItem(index);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);

                            // Check for this item being in the cache
                            if (activity.audioCacheService.contains(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A flagged item stays flagged only while its cached file exists.
                                // A downloaded item becomes flagged under that condition and
                                // falls back to NONE otherwise.
                                if (cacheItem.cached)
                                {
                                    if (!activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }

                                // The state is read from the same CacheItem fetched above.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                if (canDownload && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    // Kick off a download of this file
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) &&
                                        (!isPlaying || !isCurrentTrack))
                                {
                                    // A row still marked as playing or streaming that is no longer
                                    // the service's current track is set back to STOPPED.
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // Check if this is the current track
                            if (isPlaying && isCurrentTrack)
                            {
                                // The current track's entry follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused, and unchanged when
                                // stopped.
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only file presence is reconciled, with the same
                    // rules as above; no play states change.
                    int trackCount = currentPlaylist.size();
                    for (int index = 0; (index < trackCount) && !isCancelled(); index++)
                    {
                        AudioItem item = currentPlaylist.getItem(index);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (activity.audioCacheService.contains(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A flagged entry whose file still exists needs no change; the
                                // loop moves on to the next track.
                                if (cacheItem.cached)
                                {
                                    if (activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                }
                                else
                                {
                                    // Entries that are neither flagged nor DOWNLOADED are left as
                                    // they are.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return (new Boolean(updated));
        }

        /////////////////////////////
        // onPostExecute method
        /////////////////////////////
        @Override
        protected final void onPostExecute(Object data)
        {
            // The background result is a Boolean; true means at least one cache entry changed.
            Boolean updated = (Boolean)data;

            // Update list if we are not cancelled
            if (!isCancelled() && updated && (activity.recyclerView != null))
            {
                // Redraws only when the task was not cancelled and the activity still has its
                // RecyclerView.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
