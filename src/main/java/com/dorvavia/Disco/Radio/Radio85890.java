/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * downloads through a bound AudioCacheService, and loading, expanding and saving through the
 * Radio85890_PlaylistManager service. onCreate either builds the playlist straight from resource
 * arrays or asks the manager to load it. The manager answers with local broadcasts, which
 * PlaylistManagerReceiver handles by swapping in the new playlist and handing it to the player
 * through syncServicePlaylist. The player reports state, position and title changes through other
 * broadcasts, which AudioServiceReceiver turns into button, time and title updates. onStart binds
 * both services and registers the receivers, and onStop undoes all of it, so broadcasts are only
 * handled between those two calls.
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
 * Serves as the click listener for the player controls and as both callbacks of AudioListAdapter:
 * a row click plays that track, and a row long-press builds a context menu whose group id selects
 * the action and whose item id carries the track index.
 */
public class Radio85890 extends AndromoActivity implements View.OnClickListener,
    AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

  private static boolean defaultEnabled = true;

  /**
   * Shared by every instance and used only by isParentReachable, which asks it whether the parent
   * screen named "material" can be reached.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Registered in onStart and unregistered in onStop, so the controls only follow the player while
   * the screen is started. Every branch below runs only when the service is playing this screen's
   * playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // skip the broadcasts if we're not the active playlist
      if (!isPlaylistActive()) {
        return;
      }
      // The state travels as an enum name. PlaybackState.valueOf throws IllegalArgumentException
      // for a name it does not know, and NullPointerException when the extra is missing.
      if ("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED".equals(action)) {
        String stateText = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.STATE");
        intent.getIntExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 0);
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
        switch (state) {
          case Stopped:
            // onStop sets seekBar to null, so a Stopped broadcast arriving later looks the view up
            // again before resetting it to 0 and the time to "0:00".
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            updatePlayPauseButtons(false);
            // The blink timer toggles the time view between visible and invisible, so stopping it
            // can leave the view hidden; it is forced visible again whenever blinking ends.
            if (blinkTicker != null && timeCurrentView != null) {
              blinkTicker.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            // statusText holds whatever setTrackTitle last showed. The title is cleared after a
            // stop unless it already shows the no_track text, which is left in place.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            // refreshPlaybackUi restarts the once-a-second progressUpdater, because that runnable
            // stops reposting itself as soon as the player is not playing.
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            if (blinkTicker != null && timeCurrentView != null) {
              blinkTicker.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            break;
          case Paused:
            // A paused player keeps the play button visible and makes the elapsed time blink until
            // another state stops the timer.
            updatePlayPauseButtons(false);
            if (blinkTicker != null) {
              blinkTicker.start();
            }
            break;
          // While the next track is being prepared, the title comes from the service and the pause
          // button is already shown (true is passed), so the user can interrupt before playback
          // begins. The position display is reset to zero.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if (blinkTicker != null && timeCurrentView != null) {
              blinkTicker.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          default:
            break;
        }

        // Rows are redrawn after every state change so the adapter can mark the current track in
        // its new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position extra is handed to TimeFormatter as it is, and defaults to 0 when absent.
          // The seek bar is moved only if it is still attached.
          int position = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        } else {
          int position = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(position));
        }
      } else if ("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT");
        // A missing or empty text becomes the no_track string. A non-empty text is replaced by ""
        // while the player is stopped and the title shows anything other than no_track: a stopped
        // player showing "Song A" that receives "Song B" ends up with an empty title.
        if (nowPlayingText != null && nowPlayingText.length() != 0) {
          if (audioService != null &&
              audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              nowPlayingText = "";
            }
          }
        } else {
          nowPlayingText = getString(R.string.no_track);
        }
        setTrackTitle(nowPlayingText);
      } else if ("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED".equals(action)) {
        // do nothing
      } else if ("com.dorvavia.Disco.Radio.broadcast.ERROR".equals(action)) {
        // A null message leaves the current title untouched; otherwise the error text replaces it.
        String errorMessage = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.dorvavia.Disco.Radio.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Handles the manager's answers. LOADED adopts the saved playlist and saves it back, NOT_LOADED
   * starts an expansion from resources, EXPANDED adopts the expanded playlist, and ERROR ends the
   * refresh animation when an expansion failed.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      boolean needRestartAudioService = false;
      String action = intent.getAction();
      if ("com.dorvavia.Disco.Radio.Radio85890.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced, so the comparison is made against the old
        // playlist. It is true when the player has no playlist yet or is holding this screen's
        // playlist, and only then is the new playlist also set with setPlaylist.
        needRestartAudioService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
        // A playlist from the manager keeps the repeat mode of the playlist it replaces and gets
        // the current shuffle mode, whatever was stored with it.
        Playlist.RepeatMode repeatMode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
        Playlist.ShuffleMode shuffleMode = getPlaybackMode();
        // The manager leaves its result in a static holder; a null there means nothing usable was
        // loaded, and the broadcast is then ignored.
        Playlist loadedPlaylist = Radio85890_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // The player's current index is copied into the new playlist before the adapter receives
          // it, so the highlighted row matches what is actually playing.
          syncServicePlaylist(playlist);
          updateTrackList();
          // savePlaylist stores this same instance in the manager's holder before the save request
          // is sent.
          savePlaylist();
          if (needRestartAudioService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          refreshPlaybackUi();
          // When the adopted playlist is the one the player has paused, the time display starts
          // blinking again as it does for a Paused broadcast.
          if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (blinkTicker != null) {
              blinkTicker.start();
            }
          }
        }
      } else if ("com.dorvavia.Disco.Radio.Radio85890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist could be used, so one is built from the resource arrays;
        // expandPlaylist also starts the refresh animation.
        expandPlaylist();
      } else if ("com.dorvavia.Disco.Radio.Radio85890.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same adoption as for PLAYLIST_LOADED but with no save request, since expandPlaylist
        // already asked the manager to save after expanding, and with no playback refresh.
        needRestartAudioService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
        Playlist.RepeatMode repeatMode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
        Playlist.ShuffleMode shuffleMode = getPlaybackMode();
        Playlist loadedPlaylist = Radio85890_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          updateTrackList();
          if (needRestartAudioService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // Runs even when the holder is empty, so a finished expansion always ends the refresh
        // animation.
        stopRefreshAnimation();
      } else if ("com.dorvavia.Disco.Radio.Radio85890.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // do nothing
      } else if ("com.dorvavia.Disco.Radio.Radio85890.PlaylistManager.broadcast.ERROR".equals(action)) {
        PlaylistStatus status = null;
        String statusText = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS");
        if (statusText != null) {
          // The status arrives as an enum name; valueOf throws for any other text.
          status = PlaylistStatus.valueOf(statusText);
          switch (status) {
            case ERROR_SAVING:
              break;
            case ERROR_LOADING:
              break;
            // Only an expansion failure changes the screen, by ending the refresh animation that
            // expandPlaylist started; load and save failures are ignored here.
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
          }
        }
      }
    }
  }

  /**
   * Applies a sound once WRITE_EXTERNAL_STORAGE is held. type is one of RC_SET_RINGTONE,
   * RC_SET_NOTIFICATION or RC_SET_ALARM (1, 2, 3). type and trackIndex are parked in
   * permissionRequestCode and pendingRingtoneType so that onRequestPermissionsResult can finish
   * the job after the system prompt; both go back to -1 once the sound is applied or the request
   * is declined.
   */
  private void setRingtoneWithPermission(int type, int trackIndex) {
    permissionRequestCode = type;
    pendingRingtoneType = trackIndex;
    if (ContextCompat.checkSelfPermission(
        this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
          PackageManager.PERMISSION_GRANTED) {
      // When the platform says a rationale should be shown, the explanation dialog comes first and
      // the system request is made only after OK.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  // permissionRequestCode doubles as the permission request code, so
                  // onRequestPermissionsResult can map the answer back to a ringtone, notification
                  // or alarm.
                  ActivityCompat.requestPermissions(Radio85890.this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    permissionRequestCode);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  // Cancel, and any button other than OK, drops the pending request.
                  permissionRequestCode = -1;
                  pendingRingtoneType = -1;
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              permissionRequestCode = -1;
              pendingRingtoneType = -1;
            }
          } );
      } else {
        ActivityCompat.requestPermissions(Radio85890.this,
          new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
          type);
      }
    } else {
      // Maps the request code to the matching RingtoneManager type. An unknown code applies
      // nothing but still clears the pending values below.
      switch (type) {
        case RC_SET_RINGTONE:
          setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case RC_SET_NOTIFICATION:
          setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case RC_SET_ALARM:
          setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
      }
      permissionRequestCode = -1;
      pendingRingtoneType = -1;
    }
  }

  /**
   * Used when Settings.System.canWrite is false. After OK it opens the system screen that grants
   * this app the right to change settings; onActivityResult then checks again and continues
   * through setRingtoneWithPermission with the values parked here.
   */
  private void requestWriteSettingsPermission(int type, int trackIndex) {
    permissionRequestCode = type;
    pendingRingtoneType = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              // The "package:" URI tells the settings screen which app the permission is for.
              intent.setData(Uri.parse("package:com.dorvavia.Disco.Radio"));
              startActivityForResult(intent, RC_WRITE_SETTINGS);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              permissionRequestCode = -1;
              pendingRingtoneType = -1;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          permissionRequestCode = -1;
          pendingRingtoneType = -1;
        }
      } );
  }

  /**
   * The share item is shown as a toolbar action with its own icon when shareVisible is set and
   * removed otherwise. The refresh item is kept only when needRefreshAction is set, and is cached
   * in refreshMenuItem so that updateRefreshAction and stopRefreshAnimation can expand and
   * collapse it.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (shareVisible) {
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

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // An expansion started before the menu existed left refreshInProgress set; the animation is
      // started now that the item is available.
      if (refreshInProgress) {
        updateRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  private static String getAnalyticsEventName() {
      // Yields "radio_event".
      return "Radio".toLowerCase() + "_event";
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  public void onClick(View view) {
    // Play, pause and stop only act when the player service is bound; without it the switch breaks
    // and the click does nothing.
    if (view != null) {
      // handle the player controls and the shuffle/repeat indicators
      switch (view.getId()) {
        case R.id.play:
          if (audioService != null) {
            // The playlist is handed to the service before the play intent is sent, so the index
            // in TRACK_INDEX refers to this playlist. Without a playlist index 0 is sent.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
            startService(intent);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return;
          }
          break;
        case R.id.pause:
          if (audioService != null) {
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
            return;
          }
          break;
        case R.id.stop:
          if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
            return;
          }
          break;
        case R.id.prev:
          // When the player holds this playlist the service moves to the previous track; otherwise
          // only the local playlist's current index moves and the rows are redrawn to show it.
          if (isPlaylistActive()) {
            Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(intent);
          } else if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          return;
        case R.id.next:
          if (isPlaylistActive()) {
            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
          } else if (playlist != null) {
            // The local playlist advances with reason MANUAL when the player is not using it.
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          return;
        case R.id.indicator_shuffle:
          // getPlaybackMode reads the saved preference first, so the toggle flips the stored mode
          // even if the current playlist carries a different one.
          if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                getString(R.string.audio_shuffle_is_on));
          } else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                getString(R.string.audio_shuffle_is_off));
          }
          return;
        case R.id.indicator_repeat:
          {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each;
            // with no playlist the cycle starts from OFF.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
              default:
                break;
            }
          }
          return;
        default:
          break;
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // onCreateItemContextMenu puts the track index in the item id and the action in the group id.
    // An id of -1 does not belong to that menu and goes to the superclass, as does any unknown
    // group; every handled group returns true.
    int trackIndex = item.getItemId();
    if (trackIndex == -1) {
      return super.onContextItemSelected(item);
    }
    Intent intent = null;
    int category = item.getGroupId();
    switch (category) {
      case 6:
        // Track info: the item is kept in pendingTrackItem and the progress dialog is shown;
        // onPrepareDialog then starts the loader that fills the info dialog.
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            audioItem.type.isLiveStream();
            pendingTrackItem = audioItem;
            showDialog(AUDIO_DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;
      case 1:
        // Ringtone, notification and alarm each need two grants in turn: the right to change
        // system settings first, then storage access through setRingtoneWithPermission.
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(1, trackIndex);
          } else {
            requestWriteSettingsPermission(RC_SET_RINGTONE, trackIndex);
          }
        }
        break;
      case 2:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(2, trackIndex);
          } else {
            requestWriteSettingsPermission(RC_SET_NOTIFICATION, trackIndex);
          }
        }
        break;
      case 3:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(3, trackIndex);
          } else {
            requestWriteSettingsPermission(RC_SET_ALARM, trackIndex);
          }
        }
        break;
      case 4:
        if (shareEnabled) {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
              String nowPlaying = formatNowPlaying(audioItem);
              // Falls back to "listening to" plus the station name picked by themeIndex when the
              // formatted text is empty.
              if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to,
                    StationNames.getName(this, themeIndex));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
      case 14:
      // Groups 14 and 15 both play the chosen track.
      case 15:
        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      case 16:
        // Pause and stop (16 and 17) act only when the chosen row is the current track of the
        // playlist the player holds; for any other row nothing happens. Auto play on load is
        // switched off first.
        if (audioService != null && playlist != null) {
          boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
          if (playlistActive && playlist.isCurrentIndex(trackIndex)) {
            audioService.playerType = 3;
            audioService.setAutoPlayOnLoad(false);
            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;
      case 17:
        if (audioService != null && playlist != null) {
          boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
          if (playlistActive && playlist.isCurrentIndex(trackIndex)) {
            audioService.playerType = 3;
            audioService.setAutoPlayOnLoad(false);
            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;
      case 18:
        // Group 18 rewinds. For the current track of the active playlist the player replays it and
        // the cached progress goes to 0. For any other row only the cached progress is reset, and
        // that needs the cache service bound. Rows are redrawn only when something changed.
        if (audioService != null && playlist != null) {
          boolean needRefresh = false;
          boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
          if (playlistActive && playlist.isCurrentIndex(trackIndex)) {
            audioService.playerType = 3;
            audioService.setAutoPlayOnLoad(false);
            audioService.replay();
            if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
            }
            needRefresh = true;
          } else if (audioCacheService != null) {
            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
            needRefresh = true;
          }
          if (needRefresh) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 11:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          // Group 11 downloads and then plays. Live streams and items that are not downloadable
          // are skipped.
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            int notificationId = IdGenerator.next();
            Playlist currentPlaylist = playlist;
            String trackTitle = audioItem.title;

            // This play intent is what the cache service fires when the download ends. It names
            // the track, the playlist id and the manager's action prefix, and carries a second
            // PendingIntent that reloads the playlist file, so playback can start from the saved
            // playlist.
            Intent playIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio85890_PlaylistManager.getActionPrefix());
            if (trackTitle != null && !trackTitle.isEmpty()) {
              playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TITLE", trackTitle);
            }
            Intent loadIntent = Radio85890_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
            playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent pendingIntent = PendingIntent.getService(this, notificationId, playIntent, 0);
            if (pendingIntent != null) {
              // download the file
              if (audioCacheService != null) {
                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
              } else {
                // With the cache service not bound, the same download is requested by starting the
                // service with the DOWNLOAD action and the autoplay intent as extras.
                Intent service = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                service.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
                service.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", true);
                service.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT", pendingIntent);
                startService(service);
              }
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
          }
        }
        break;
      case 12:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // Group 12 queues a download without playing it afterwards, through the bound service
            // or, failing that, through a DOWNLOAD intent with AUTOPLAY false.
            if (audioCacheService != null) {
              audioCacheService.enqueueDownload(audioItem.uri);
            } else {
              Intent service = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              service.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
              service.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false);
              startService(service);
            }
          }
        }
        break;
      case 13:
        // Group 13 cancels a download and works only while the cache service is bound.
        if (playlist != null && audioCacheService != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      case 19:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            // Group 19 deletes the cached file, directly when bound or through a DELETE intent
            // otherwise.
            if (audioCacheService != null) {
              audioCacheService.deleteItem(audioItem.uri);
            } else {
              Intent service = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              service.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
              startService(service);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstance) {
    super.onCreate(savedInstance);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio85890_activity_title);
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // With -1 (View.NO_ID) the inflated controls keep the ids from their own layout, which the
      // lookups below rely on.
      stub.setInflatedId(-1);
      View content = stub.inflate();
      if (content == null) {
        stub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) {
      stopButton = (ImageButton)findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }
    // The recycler is assumed present in the audio_main layout; most methods here call it without
    // a null check.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeIndex == -1) {
      // -1 means no station was set; the default index is used later by the share fallback text.
      themeIndex = StationNames.getDefaultIndex(this);
    }
    boolean trackInfoPending;
    // Restores the track info dialog state, the title, and the refresh flags. A non-null
    // pendingTrackItem means a track info lookup was interrupted, which trackInfoPending records
    // for the load below.
    if (savedInstance != null) {
      trackInfoPending = savedInstance.getBoolean(STATE_SHOWING_TRACK_INFO);
      showingTrackInfo = trackInfoPending;
      lastBadHtml = savedInstance.getString(STATE_LAST_BAD_HTML);
      pendingTrackItem = (AudioItem)savedInstance.getParcelable(STATE_TRACK_ITEM);
      if (pendingTrackItem != null) {
        trackInfoPending = true;
      }
      trackInfoTitle = savedInstance.getString(STATE_TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstance.getString(STATE_TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstance.getString(STATE_TRACK_INFO_ARTIST);
      trackInfoYear = savedInstance.getString(STATE_TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstance.getString(STATE_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstance.getString(STATE_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstance.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
      statusText = savedInstance.getString(STATE_STATUS_TEXT);
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      refreshInProgress = savedInstance.getBoolean(STATE_REFRESH_IN_PROGRESS);
      needRefreshAction = savedInstance.getBoolean(STATE_NEED_REFRESH_ACTION);
      playlistExpandable = savedInstance.getBoolean(STATE_PLAYLIST_EXPANDABLE);
    } else {
      trackInfoPending = false;
    }
    Intent intent = getIntent();
    // The AutoPlayTrack extra is read only on a fresh start, so recreating the screen does not
    // start the track again; -1 means no track was requested.
    if (intent != null && savedInstance == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;
    // While the manager is already loading or expanding no new request is sent; its answer arrives
    // later as a broadcast.
    if (!Radio85890_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio85890_track_types, R.array.Radio85890_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Loads the saved playlist if it is at most 86400000 ms (one day) old; the maximum age is
        // 0 while a track info dialog is showing or pending.
        loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
      } else {
        // A playlist that cannot be expanded is built here from the track arrays, marked AUTOMATIC
        // with repeat OFF and the stored shuffle mode, and shown at once with no manager round
        // trip.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio85890/radio_playlist_404187_432666_85890";
        Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Radio85890_track_files,
            R.array.Radio85890_track_titles, R.array.Radio85890_track_descriptions, R.array.Radio85890_track_types);
        trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        trackExpander.shuffleMode = getPlaybackMode();
        trackExpander.repeatMode = Playlist.RepeatMode.OFF;
        trackExpander.id = getClass().getName();
        playlist = trackExpander.build();
        updateTrackList();
      }
    } else {
      if (savedInstance == null) {
        // A fresh start during a pending manager job recomputes both flags; after recreation they
        // were already restored from the bundle.
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio85890_track_types, R.array.Radio85890_track_files);
      }
      if (Radio85890_PlaylistManager.isExpanding(this)) {
        // An expansion in progress restarts the refresh animation, or marks it for
        // onCreateOptionsMenu when the menu does not exist yet.
        updateRefreshAction();
      }
    }
    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 makes applyColorTheme take its colors from the toolbar theme.
    applyColorTheme(-1);
  }

  /**
   * Once the cache service is connected it is told which cache files to use, and a CacheSyncTask
   * matches the cache entries against the files on disk and the player state.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
      cacheServiceBound = true;
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.prefetch("Radio85890_cache.dat");
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.host = Radio85890.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      trackInfoLoader = null;
    }
  };

  private ServiceConnection playerConnection = new ServiceConnection() {

    // Takes over the player service once it is bound. If the service has no playlist, or an empty
    // one, it gets this screen's. If it holds the same playlist, this screen adopts the service's
    // instance so both share one current index and state. A pending auto play then starts.
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
      serviceBound = true;

      refreshPlaybackUi();

      if (audioService != null && isPlaylistActive() &&
              audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (blinkTicker != null) {
          blinkTicker.start();
        }
      }

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlayOnLoad(false);
        } else if (playlist.isSamePlaylist(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.playerType = 3;
          audioService.setAutoPlayOnLoad(false);
          AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        // A track asked for through the launch intent wins over autoPlayPending; both are cleared
        // so the track plays only once.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  /**
   * Asks the manager to read PLAYLIST_FILENAME if it is no older than maxAge milliseconds; the
   * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio85890.PlaylistManager.action.LOAD", null,
      this, Radio85890_PlaylistManager.class);
    intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  private void savePlaylist() {
    Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio85890.PlaylistManager.action.SAVE", null,
      this, Radio85890_PlaylistManager.class);
    intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // The manager saves whatever sits in its static holder, so the playlist has to be put there
    // before the service is started.
    Radio85890_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Puts an empty playlist carrying the name, id, shuffle mode and repeat OFF into the manager's
   * holder, then passes the resource array ids so the manager can fill it from resources and save
   * it. The result comes back as PLAYLIST_EXPANDED.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio85890.PlaylistManager.action.EXPAND", null,
      getApplicationContext(), Radio85890_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Radio85890/radio_playlist_404187_432666_85890";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaybackMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = getClass().getName();
    Radio85890_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio85890_track_files);
    intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio85890_track_titles);
    intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio85890_track_descriptions);
    intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio85890_track_types);
    intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // Starts the refresh animation at once, or defers it until onCreateOptionsMenu has created the
    // item.
    updateRefreshAction();
  }

  /**
   * Binds the playlist to the list, making the adapter on first use, restores the scroll position
   * saved by savePlaybackState, reruns the cache sync, and then serves any pending auto play.
   */
  private void updateTrackList() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio85890));
    } else {
      AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      int listIndex = preferences.getInt(STATE_LIST_INDEX, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if (audioCacheService != null) {
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.host = this;
      cacheSyncTask.execute();
    }
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
        // Auto play starts only when the player is stopped, or paused on another playlist, so it
        // never interrupts something already playing. autoPlayTrack is cleared either way.
        if (audioService.isStopped() || (audioService.isPaused() && !playlistActive)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        // Without a pending auto play the method returns here, leaving autoPlayPending as it was.
        if (!autoPlayPending) {
          return;
        }
        boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !playlistActive)) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
      return getString(R.string.Radio85890_activity_title);
  }

  private SharedPreferences getAudioPrefs() {
    return getSharedPreferences(AUDIO_ACTIVITY_TAG, MODE_PRIVATE);
  }

  /**
   * The shuffle mode saved under "PLAYLIST_MODE" wins; otherwise the playlist's mode, then the
   * service's, and SEQUENTIAL when neither exists. A saved name that is not a ShuffleMode makes
   * valueOf throw.
   */
  private Playlist.ShuffleMode getPlaybackMode() {
    String savedMode = getAudioPrefs().getString("PLAYLIST_MODE", null);
    Playlist.ShuffleMode playbackMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
    if (playbackMode == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      playbackMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return playbackMode;
  }

  /**
   * Labels one of the three RingtoneManager types for error toasts; any other type throws
   * IllegalArgumentException.
   */
  private String getSoundTypeLabel(int type) {
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      default:
        break;
    }
    throw new IllegalArgumentException("Invalid type: " + type);
  }

  private void savePlaybackState() {
    if (layoutManager != null) {
      // -1 means no row is fully visible, which is stored as row 0.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }

      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt(STATE_LIST_INDEX, listIndex);

          if (playlist != null) {
            editor.putString(STATE_PLAYLIST_STATE, playlist.playbackState.name());
            editor.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
          }

          // commit writes synchronously, so the values are on disk before the screen goes away.
          editor.commit();
        }
      }
    }
  }

  /**
   * One Toast is reused, so quick repeated messages such as shuffle toggles replace its text
   * rather than queue up.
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

  private boolean hasTelephony() {
    TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports its
    // absence, which disables the ringtone option.
    return ((telManager == null) ? true :(telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
  }

  /**
   * Null until playerConnection connects; onDestroy clears it, and most code checks for null
   * before using it.
   */
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private boolean cacheServiceBound;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private LocalBroadcastManager broadcastManager;
  int themeIndex = -1;
  /**
   * May be replaced by the service's own instance in playerConnection, or by a playlist from the
   * manager.
   */
  private Playlist playlist;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The text last handed to setTrackTitle; it is saved in the bundle and shown again after
   * recreation.
   */
  private String statusText;
  /**
   * The track whose information is being fetched; it is parcelled in onSaveInstanceState so an
   * interrupted lookup restarts after recreation.
   */
  AudioItem pendingTrackItem;
  boolean showingTrackInfo;
  /**
   * URL of the last stream whose stats lookup failed with one of the kept codes; hasChangedHtml
   * refuses another lookup for that URL. Declared volatile because the task's error callback
   * writes it.
   */
  volatile String lastBadHtml;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The running track info loader, whichever kind it is; it is cancelled in onDestroy and when the
   * progress dialog is cancelled.
   */
  TrackInfoTask metadataLoader;
  /**
   * Holds a track index despite its name; -1 means no sound request is waiting for a permission.
   */
  private int pendingRingtoneType = -1;
  /**
   * Holds RC_SET_RINGTONE, RC_SET_NOTIFICATION or RC_SET_ALARM while a permission prompt is open,
   * and -1 otherwise.
   */
  private int permissionRequestCode = -1;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private boolean retainingInstance;
  private PlayerType streamType = PlayerType.STREAM;
  private Toast toast = null;
  private int primaryColor = 0xdfffffff;
  private int toolbarColor;
  private int tintColor = 0xdfffffff;
  /**
   * serviceBound is set only once the connection arrives, while serviceStarted is set when the
   * bind is requested; onStart checks both so a bind still pending is not repeated.
   */
  private boolean serviceBound = false;
  private boolean serviceStarted = false;
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private View trackInfoView;
  int trackInfoScrollY;
  /**
   * Set when playback of track 0 should begin once both the playlist and the player service are
   * ready.
   */
  private boolean autoPlayPending;
  private boolean playlistExpandable;
  private boolean shareVisible = true;
  private MenuItem refreshMenuItem;
  /**
   * Set when a refresh animation was asked for before refreshMenuItem existed; onCreateOptionsMenu
   * starts it and clears it.
   */
  private boolean refreshInProgress;
  private boolean needRefreshAction;
  /**
   * Flipped on every blink tick to alternate the time view between visible and invisible.
   */
  private boolean blinkState = false;
  /**
   * Created with the activity on the main thread, so runnables posted from task callbacks touch
   * views on that thread.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track to play once the player and playlist are ready, or -1 for none.
   */
  private int autoPlayTrack = -1;

  /**
   * Name of the shared preferences file that keeps the shuffle and repeat modes.
   */
  private static final String AUDIO_ACTIVITY_TAG =
    "com.dorvavia.Disco.Radio.AudioActivity";

  private static final String STATE_STATUS_TEXT =
    "StatusText";

  private static final String STATE_LAST_BAD_HTML =
    "LastBad7Html";

  private static final String STATE_TRACK_ITEM =
    "GettingTrackInfo";

  private static final String STATE_SHOWING_TRACK_INFO =
    "ShowingTrackInfo";

  private static final String STATE_TRACK_INFO_TITLE =
    "TrackInfoTitle";

  private static final String STATE_TRACK_INFO_ALBUM =
    "TrackInfoAlbum";

  private static final String STATE_TRACK_INFO_ARTIST =
    "TrackInfoArtist";

  private static final String STATE_TRACK_INFO_YEAR =
    "TrackInfoYear";

  private static final String STATE_TRACK_INFO_SHOUTCAST =
    "TrackInfoShoutcast";

  private static final String STATE_TRACK_INFO_DESCRIPTION =
    "TrackInfoDescription";

  private static final String STATE_TRACK_INFO_SCROLL_Y =
    "TrackInfoScrollY";

  private static final String STATE_LIST_INDEX =
    "listIndex";

  private static final String STATE_NEED_REFRESH_ACTION =
    "NeedRefreshAction";

  private static final String STATE_REFRESH_IN_PROGRESS =
    "StartProgressWhenActionReady";

  private static final String STATE_PLAYLIST_EXPANDABLE =
    "PlaylistIsExpandable";

  private static final String STATE_PLAYLIST_STATE =
    "playerState";

  private static final String STATE_CURRENT_TRACK =
    "currentTrack";

  /**
   * File the manager loads this playlist from and saves it to.
   */
  private static final String PLAYLIST_FILENAME =
    "Radio85890_playlist.json";

  /**
   * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
   */
  private static final int AUDIO_DIALOG_TRACK_INFO = 2;
  private static final int AUDIO_DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Activity request code for the settings screen, kept apart from the permission request codes 1
   * to 3 that onRequestPermissionsResult switches on.
   */
  private static final int RC_WRITE_SETTINGS = 50;
  private static final int RC_SET_RINGTONE = 1;
  private static final int RC_SET_NOTIFICATION = 2;
  private static final int RC_SET_ALARM = 3;

  /**
   * One listener serves both buttons and branches on the button id; cancelling with back or
   * outside the dialog goes to the cancel listener instead.
   */
  private void showConfirmDialog(String messageText, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
      .setMessage(messageText)
      .setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  private boolean canWriteSettings() {
    // Changing system settings needs no runtime grant before Android M, so older releases always
    // pass.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private CacheSession trackInfoLoader;

  // true if the cached file exists on disk
  private boolean cacheFileExists(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  /**
   * Runs on a background thread to match cache entries with the files on disk and with the player
   * state. It returns a Boolean telling whether any entry changed, and onPostExecute then redraws
   * the list. host must be set before execute.
   */
  final class CacheSyncTask extends AsyncTask {

    Radio85890 host;

    @Override
    protected void onCancelled() {
    }

    @Override
    protected Object doInBackground(Object[] objArr) {
      Playlist hostPlaylist = host.playlist;
      AudioService audioService = host.audioService;

      boolean update = false;
      if (hostPlaylist != null && host.audioCacheService != null) {
        // Queued downloads are restarted only when NetworkState currently allows downloading.
        boolean allowStreaming = NetworkState.isDownloadAllowed();
        if (audioService != null) {
          boolean playlistActive = hostPlaylist.isSamePlaylist(audioService.getPlaylist());
          // When this playlist is not the service's, current is compared with
          // AudioItem.empty(). The player-state block at the end of the loop is skipped in that
          // case anyway, because it needs playlistActive.
          AudioItem currentItem = playlistActive ? audioService.getCurrentItem() : AudioItem.empty();
          int count = hostPlaylist.size();
          // The loop stops as soon as the task is cancelled, which onStop does.
          for (int index = 0; index < count && !isCancelled(); index++) {
            AudioItem audioItem = hostPlaylist.getItem(index);
            if (audioItem != null) {
              String uri = audioItem.uri;
              boolean current = audioItem.isSameAs(currentItem);
              if (host.audioCacheService.contains(uri)) {
                CacheItem cacheItem = host.audioCacheService.getItem(uri);
                // A flagged entry whose file is gone loses its flag. A DOWNLOADED entry without the
                // flag gets it when the file exists, and is reset to NONE when it doesn't.
                if (cacheItem.cached) {
                  if (!host.cacheFileExists(cacheItem.fileName)) {
                    host.audioCacheService.setItemFlag(uri, false);
                    update = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (host.cacheFileExists(cacheItem.fileName)) {
                    host.audioCacheService.setItemFlag(uri, true);
                  } else {
                    host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  update = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // A QUEUED entry is queued again when the network allows it. Otherwise an entry
                // still marked PLAYING or STREAMING that is not the current track of the active
                // playlist is set to STOPPED, so only one row can look as if it were playing.
                if (allowStreaming && cacheState == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    host.audioCacheService.enqueueDownload(audioItem.uri);
                  }
                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                    && (!playlistActive || !current)) {
                  host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  update = true;
                }
              }

              // The current track of the active playlist takes its state from the player:
              // STREAMING or PLAYING while playing, PAUSED while paused. A stopped player leaves
              // the entry as it is.
              if (playlistActive && current) {
                AudioCacheService service;
                CacheItem.CacheState state;

                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    service = host.audioCacheService;
                    state = CacheItem.CacheState.STREAMING;
                  } else {
                    service = host.audioCacheService;
                    state = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!audioService.isPaused()) {
                    continue;
                  }
                  service = host.audioCacheService;
                  state = CacheItem.CacheState.PAUSED;
                }
                service.setItemStatus(uri, state);
                update = true;
              }
            }
          }
        } else {
          // Without a player only the file checks run: a flagged entry whose file is gone loses
          // its flag, and a DOWNLOADED entry gets its flag or goes back to NONE.
          int count = hostPlaylist.size();
          for (int index = 0; index < count && !isCancelled(); index++) {
            AudioItem audioItem = hostPlaylist.getItem(index);
            if (audioItem != null) {
              String uri = audioItem.uri;
              if (host.audioCacheService.contains(uri)) {
                CacheItem cacheItem = host.audioCacheService.getItem(uri);
                if (cacheItem.cached) {
                  if (host.cacheFileExists(cacheItem.fileName)) {
                    continue;
                  }
                  host.audioCacheService.setItemFlag(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (host.cacheFileExists(cacheItem.fileName)) {
                    host.audioCacheService.setItemFlag(uri, true);
                  } else {
                    host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                update = true;
              }
            }
          }
        }
      } else if (hostPlaylist != null) {
        AudioCacheService cacheService = host.audioCacheService;
      }
      return new Boolean(update);
    }

    @Override
    protected void onPostExecute(Object result) {
      Boolean update = (Boolean)result;
      // A task cancelled in onStop does not touch the list.
      if (!isCancelled() && update && host.recyclerView != null) {
        RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  private CacheSyncTask cacheSyncTask;

  /**
   * Each tick toggles the time view and flips blinkState, so a paused track's elapsed time blinks;
   * the tick period is set inside BlinkTimer.
   */
  private BlinkTimer blinkTicker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
        blinkState = !blinkState;
      }
    }
  });

  /**
   * Refreshes the seek bar and the time from the service, then reposts itself after 1000 ms only
   * while the service is playing, so the loop ends on its own after a pause or stop. A position of
   * -1 is shown as "0:00". It is posted on either view, and onStop removes it from both.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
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
            seekBar.postDelayed(this, 1000);
          }
        } else {
          int position = audioService.getCurrentPosition();
          if (position != -1) {
            setTimeText(TimeFormatter.format(position));
          } else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(this, 1000);
          }
        }
      }
    }
  };

  @Override
  protected void onPause() {
    super.onPause();
    // Saves the scroll position and playback state each time the screen leaves the foreground, so
    // updateTrackList can scroll back later.
    savePlaybackState();
    retainingInstance = false;
  }

  private boolean isPlaylistActive() {
    // True only when the service is bound and holds the same playlist as this screen
    // (isSamePlaylist). Almost every player update here is filtered through it.
    return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  private void updatePlayPauseButtons(boolean playing) {
    // The pause button shows only when playing and the player holds this playlist; if the service
    // plays another playlist this screen still shows play.
    boolean actuallyPlaying = (playing && isPlaylistActive());
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (actuallyPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (actuallyPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void setTrackTitle(String title) {
    // statusText is updated even when the view cannot be found, so the text still goes into the
    // saved bundle.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private void setTimeText(String text) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView)findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  private void refreshPlaybackUi() {
    // Acts only for the active playlist. The title is taken from the service only when
    // trackTitleView is null, which playTrack and onStop arrange, so a playing track's title is
    // not overwritten on every call.
    if (audioService != null && isPlaylistActive()) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getCurrentPosition();
        setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
        if (audioService.isPlaying() && timeCurrentView != null) {
          timeCurrentView.postDelayed(progressUpdater, 1000);
        }
      } else {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Writes the mode to the service, the playlist and the "REPEAT_MODE" preference, and shows the
   * message only if it is non-empty; the options menu passes null to skip the toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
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
   * The mode is written to both playlists because the screen's and the service's may be separate
   * objects, then saved as "PLAYLIST_MODE", which getPlaybackMode reads first.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
    }
    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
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
   * Checks that external storage is mounted, the index is valid, and the track is not a live
   * stream, then hands the item, its folder and the sound type to SetRingtoneService. A ringtone
   * also needs telephony; notification and alarm sounds do not.
   */
  private void setAsSound(int trackIndex, int soundType) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem audioItem = null;
        if (playlist.isValidIndex(trackIndex)) {
          audioItem = playlist.getItem(trackIndex);
        }
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
              getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
          } else if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(intent);
          } else {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
        getString(R.string.unable_to_set_no_external_storage,
          getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public final void onItemClick(int trackIndex) {
    // Negative indexes, such as the RecyclerView -1 for no position, are ignored.
    if (trackIndex < 0) {
      return;
    }
    playTrack(trackIndex);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
    // Builds the long-press menu for one row: group 6 for track info, 1 to 3 for the sounds, 4 for
    // share, each with the track index as item id. The ringtone entry appears only when the device
    // has telephony.
    if (playlist != null && playlist.isValidIndex(trackIndex)) {
      AudioItem audioItem = playlist.getItem(trackIndex);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Marks the track as current, fetches it through the adapter, hands the playlist to the service
   * and sends a play intent. Nothing plays if the row is missing or the service is not bound yet.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
    AudioItem audioItem = (adapter != null) ? adapter.getItem(trackIndex) : null;
    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlayOnLoad(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", trackIndex);
      startService(intent);
      // Clearing the cached title view makes refreshPlaybackUi look it up again and take the new
      // track's title from the service.
      trackTitleView = null;
      if (!serviceBound) {
        serviceStarted = true;
        // When not yet bound, the same play intent is used to bind, and playerConnection later
        // refreshes the screen.
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshPlaybackUi();
      }
    }
  }

  // hand the loaded playlist to the player service, keeping its current track
  private void syncServicePlaylist(Playlist newPlaylist) {
    // If the service holds a different playlist (neither equal to the current one nor the same as
    // the new one) nothing changes and the service keeps it. Otherwise the new playlist's current
    // index is matched to the track the player is on: the service's index is used if it still
    // points at that item, else the item is searched in the new playlist by identity and then by
    // URI. Example: the service is on index 2 but its current item is now at index 5 in the new
    // list, so index 5 is set.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.ensureInitialized();
        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
        // The playback state is copied too, so the adapter shows the same state after the swap.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Reads the player type from PodcastPreferences each time the screen starts.
    streamType = PodcastPreferences.getPlayerType(this);

    // Binds with the START action and auto create, so the service exists while the screen is
    // visible; serviceStarted stops a second bind while the first one is still pending.
    if (!serviceBound && !serviceStarted) {
      serviceStarted = true;
      Intent startIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
      bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    // Binding the cache service leads to cacheConnection, which starts a cache sync.
    if (!cacheServiceBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // create the audio service receiver
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED");
      filter.addAction("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED");
      filter.addAction("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED");
      filter.addAction("com.dorvavia.Disco.Radio.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    // create the ringtone service receiver
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    // create the playlist manager receiver
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.Radio85890.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.dorvavia.Disco.Radio.Radio85890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.dorvavia.Disco.Radio.Radio85890.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.dorvavia.Disco.Radio.Radio85890.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.dorvavia.Disco.Radio.Radio85890.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Brings the controls up to date at once, since broadcasts sent while the screen was stopped
    // were not received.
    refreshPlaybackUi();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstance) {
    super.onSaveInstanceState(savedInstance);
    if (pendingTrackItem != null) {
      savedInstance.putParcelable(STATE_TRACK_ITEM, pendingTrackItem);
    }
    savedInstance.putString(STATE_LAST_BAD_HTML, lastBadHtml);
    savedInstance.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
    // The scroll position is read from the live dialog only while it is showing; otherwise the
    // last stored value is saved.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstance.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    savedInstance.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
    savedInstance.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
    savedInstance.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
    savedInstance.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
    savedInstance.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    savedInstance.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    savedInstance.putBoolean(STATE_REFRESH_IN_PROGRESS, refreshInProgress);
    savedInstance.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
    savedInstance.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
    savedInstance.putString(STATE_STATUS_TEXT, statusText);
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // For an expandable playlist a restart repeats the manager's last step: EXPANDED expands again
    // from resources, and SAVED reloads the file with a one-day maximum age.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio85890_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstance) {
    super.onRestoreInstanceState(savedInstance);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the screen is being recreated for a configuration change; onPause sets it back to
    // false.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // The playlist is saved unless the manager is already saving or expanding.
    if (playlistExpandable && !Radio85890_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceStarted = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
    }
    // Receivers are set to null after unregistering so onStart registers fresh ones.
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    if (timeCurrentView != null) {
      timeCurrentView.removeCallbacks(progressUpdater);
    }
    if (seekBar != null) {
      seekBar.removeCallbacks(progressUpdater);
    }
    if (blinkTicker != null) {
      blinkTicker.stop();
    }
    // Cached views are dropped so they are looked up again after a restart.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onDestroy() {
    // The running loader is cancelled so its callback does not post dialog changes to a destroyed
    // screen.
    if (metadataLoader != null) {
      metadataLoader.cancel(true);
      metadataLoader = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * When the menu item exists its action view is expanded at once and refreshInProgress stays
   * false; when it does not, refreshInProgress is set so onCreateOptionsMenu starts the animation
   * later.
   */
  private void updateRefreshAction() {
    boolean needRefresh = true;
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      needRefresh = false;
    }
    refreshInProgress = needRefresh;
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshInProgress = false;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean needReturn = false;
    // needReturn marks items fully handled here; every other item, the shuffle items included,
    // also goes to the superclass.
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        needReturn = true;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          needReturn = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          needReturn = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          needReturn = true;
        }
        break;
      case R.id.refresh:
        // The scroll position is saved before expanding so updateTrackList can restore it when the
        // new playlist arrives.
        savePlaybackState();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        needReturn = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        needReturn = true;
        break;
      case R.id.share:
        {
          String nowPlaying = "";
          // With a track loaded, the text is "listening to" plus the title unless it is empty or
          // no_track, followed by the item's URI when it is shareable. Without one, the playlist's
          // current item is formatted instead; an empty result falls back to the station name.
          if (audioService != null && audioService.hasTrack()) {
            String trackTitle = audioService.getNowPlayingText();
            if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
              nowPlaying = getString(R.string.listening_to, trackTitle);
            }
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null && currentItem.hasShareableUri()) {
              if (nowPlaying.length() > 0) {
                nowPlaying += " ";
              }
              nowPlaying += currentItem.uri;
            }
          } else {
            if (playlist != null) {
              int trackIndex = playlist.getCurrentIndex();
              if (trackIndex != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                nowPlaying = formatNowPlaying(currentItem);
              }
            }
          }
          if (nowPlaying.length() == 0) {
            nowPlaying = getString(R.string.listening_to,
                StationNames.getName(this, themeIndex));
          }
          Intent intent = new Intent(Intent.ACTION_SEND);
          intent.setType("text/plain");
          intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
          startActivity(intent);
          needReturn = true;
        }
        break;
        default:
          break;
    }
    if (!needReturn) {
      if (!super.onOptionsItemSelected(item)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[]) {
    // Request codes 1 to 3 come from setRingtoneWithPermission and apply the parked track only
    // when the first grant result is PERMISSION_GRANTED. The pending values are cleared whatever
    // the answer, including codes passed to the superclass.
    switch (requestCode) {
      case RC_SET_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case RC_SET_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case RC_SET_ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    permissionRequestCode = -1;
    pendingRingtoneType = -1;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Back from the settings screen, the ringtone chain continues through
    // setRingtoneWithPermission only if the right was granted and a request is still parked;
    // otherwise it is dropped.
    if (requestCode == RC_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
          setRingtoneWithPermission(permissionRequestCode, pendingRingtoneType);
        }
      } else {
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case AUDIO_DIALOG_TRACK_INFO:
        // The inflated view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
        // can reach its fields and scroll position.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Closing the dialog by OK or by cancel clears showingTrackInfo, so it is not
              // reopened after recreation.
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
      case AUDIO_DIALOG_GETTING_TRACK_INFO:
        {
          ProgressDialog progressDialog = new ProgressDialog(this);
          progressDialog.setMessage(getString(R.string.getting_track_info));
          progressDialog.setIndeterminate(true);
          progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              // Cancelling the progress dialog cancels the loader and drops the pending item;
              // removeDialog discards it so it is built anew next time.
              if (metadataLoader != null) {
                metadataLoader.cancel(true);
                metadataLoader = null;
                pendingTrackItem = null;
                removeDialog(AUDIO_DIALOG_GETTING_TRACK_INFO);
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
  protected void onPrepareDialog(int dialogId, Dialog dialog) {
    // Runs every time a managed dialog is shown, so the fields are filled from the trackInfo
    // values current at that moment.
    super.onPrepareDialog(dialogId, dialog);
    switch (dialogId) {
      case AUDIO_DIALOG_TRACK_INFO:
        if (showingTrackInfo && trackInfoView != null) {
          TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (textView != null) {
            // An empty title shows the track_has_no_title text; the artist, album, year, stream
            // and description sections are each hidden entirely when their value is empty.
            String titleText = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                trackInfoTitle : getString(R.string.track_has_no_title);
            textView.setText(titleText);
          }
          View headerView = trackInfoView.findViewById(R.id.artist_heading);
          View separatorView = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (headerView != null) {
              headerView.setVisibility(View.VISIBLE);
            }
            if (separatorView != null) {
              separatorView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (headerView != null) {
              headerView.setVisibility(View.GONE);
            }
            if (separatorView != null) {
              separatorView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          headerView = trackInfoView.findViewById(R.id.album_heading);
          separatorView = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (headerView != null) {
              headerView.setVisibility(View.VISIBLE);
            }
            if (separatorView != null) {
              separatorView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (headerView != null) {
              headerView.setVisibility(View.GONE);
            }
            if (separatorView != null) {
              separatorView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          headerView = trackInfoView.findViewById(R.id.year_heading);
          separatorView = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (headerView != null) {
              headerView.setVisibility(View.VISIBLE);
            }
            if (separatorView != null) {
              separatorView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (headerView != null) {
              headerView.setVisibility(View.GONE);
            }
            if (separatorView != null) {
              separatorView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
          separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (headerView != null) {
              headerView.setVisibility(View.VISIBLE);
            }
            if (separatorView != null) {
              separatorView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (headerView != null) {
              headerView.setVisibility(View.GONE);
            }
            if (separatorView != null) {
              separatorView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          headerView = trackInfoView.findViewById(R.id.description_heading);
          separatorView = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (headerView != null) {
              headerView.setVisibility(View.VISIBLE);
            }
            if (separatorView != null) {
              separatorView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The scroll is posted so it runs after the description text has been laid out;
                // scrolling before that would be limited by the old content height.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (headerView != null) {
              headerView.setVisibility(View.GONE);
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
      case AUDIO_DIALOG_GETTING_TRACK_INFO:
        {
          // Starts whichever loader fits the pending item. Live streams get a stats lookup, assets
          // are read through a file descriptor from the APK assets, and anything else through
          // FileInfoTask by URI. Every path ends by showing the info dialog or an error toast.
          final AudioItem audioItem = pendingTrackItem;
          if (audioItem != null) {
            if (audioItem.type.isLiveStream()) {
              // A stream whose URL failed last time skips the lookup and shows its info with an
              // empty StreamInfo.
              if (hasChangedHtml(audioItem.uri)) {
                pendingTrackItem = audioItem;
                StreamInfoTask.ResultListener streamListener = new StreamInfoTask.ResultListener() {
                  public void onResult(StreamInfo streamInfo) {
                    showTrackInfo(audioItem, streamInfo);
                  }

                  public void onError(String url, int code) {
                    // Only codes -3 and -1 keep the address in lastBadHtml; every other code is
                    // dropped.
                    if (code == StreamInfoTask.ERROR_NO_SERVER || code == StreamInfoTask.ERROR_NOT_STATS_PAGE) {
                      lastBadHtml = url;
                    }
                  }
                };
                StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
                metadataLoader = streamInfoTask;
                streamInfoTask.execute(new String[] { audioItem.uri });
                return;
              }
              showTrackInfo(audioItem, StreamInfo.empty());
              return;
            }
            pendingTrackItem = audioItem;
            TrackInfoCallback listener = new TrackInfoCallback() {
              // The listener only clears state and posts the dialog changes to handler.
              public void onTrackInfo(final TrackInfo trackInfo) {
                // A null trackInfo leaves artist, album and year blank.
                final String title = trackInfo != null ? trackInfo.title : null;
                final String album = trackInfo != null ? trackInfo.album : "";
                final String artist = trackInfo != null ? trackInfo.artist : "";
                final String year = trackInfo != null ? trackInfo.year : "";
                metadataLoader = null;
                pendingTrackItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(AUDIO_DIALOG_GETTING_TRACK_INFO);
                      trackInfoTitle = (title != null && title.length() > 0) ? title : audioItem.title;
                      trackInfoAlbum = album;
                      trackInfoArtist = artist;
                      trackInfoYear = year;
                      trackInfoShoutcast = "";
                      trackInfoDescription = audioItem.description;
                      trackInfoScrollY = 0;
                      showingTrackInfo = true;
                      showDialog(AUDIO_DIALOG_TRACK_INFO);
                    }
                  });
                }
              }
            };
            if (audioItem.isAsset()) {
              MetadataLoader assetInfoTask = new MetadataLoader(listener);
              metadataLoader = assetInfoTask;
              try {
                String fileUri = audioItem.uri;
                String folder = (playlist != null ? playlist.folder : null);
                // The playlist folder prefixes the asset name when set: folder "music" and URI
                // "a.mp3" open "music/a.mp3".
                String path = (folder != null && !"".equals(folder)) ? folder + "/" + fileUri : fileUri;
                assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                return;
              } catch (IOException exception) {
                // An asset that cannot be opened removes the progress dialog and shows an error
                // toast instead of the info dialog.
                exception.printStackTrace();
                metadataLoader = null;
                pendingTrackItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(AUDIO_DIALOG_GETTING_TRACK_INFO);
                      Toast.makeText(Radio85890.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                    }
                  });
                }
                return;
              }
            }
            FileInfoTask fileMetadataLoader = new FileInfoTask(listener);
            metadataLoader = fileMetadataLoader;
            fileMetadataLoader.execute(new String[] { audioItem.uri });
            return;
          }
          // Reached with no pending item, for example when onPrepareDialog runs again after the
          // item was cleared; the dialog is then removed with an error toast.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(AUDIO_DIALOG_GETTING_TRACK_INFO);
                Toast.makeText(Radio85890.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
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
   * Builds share text from an item. Title "T" with artist "Ar", album "Al" and year "1999" gives
   * "T (Ar, Al, 1999)", with only album "Al" gives "T (Al)"; a shareable URI is appended after a
   * space. Without a title the URI alone is used. The result is always wrapped in the listening_to
   * string.
   */
  private String formatNowPlaying(AudioItem item) {
    String nowPlaying = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        if (hasArtist || hasAlbum || hasYear) {
          title += " (";
          if (hasArtist) {
            title += artist;
            if (hasAlbum) {
              title += ", " + album;
            }
            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasAlbum) {
            title += album;
            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasYear) {
            title += year;
          }
          title += ")";
        }
        if (item.hasShareableUri()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += item.uri;
        }
        nowPlaying = title;
      } else {
        String fileUri = item.uri;
        if (fileUri != null && fileUri.length() > 0) {
          nowPlaying = item.uri;
        }
      }
    }
    nowPlaying = getString(R.string.listening_to, nowPlaying);
    return nowPlaying;
  }

  /**
   * Called from loader callbacks, so the dialog work is posted through handler; the loader and
   * pending item are cleared at once so a new lookup can start.
   */
  private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
    metadataLoader = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          Radio85890.this.removeDialog(AUDIO_DIALOG_GETTING_TRACK_INFO);
          setTrackInfo(audioItem, streamInfo);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          Radio85890.this.showDialog(AUDIO_DIALOG_TRACK_INFO);
          hasChangedHtml(audioItem.uri);
        }
      });
    }
  }

  private void setTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
    String metadataText;
    // StreamInfo.empty() is recognized by reference, so only that exact object takes the
    // fallback branch.
    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
      // When stats are present, the title is the item title followed by two line separators and
      // the stream's current song, and the stats block lists status (online when status is not 0),
      // current and unique listeners, peak, maximum and bitrate, one per line.
      String lineTerminator = System.getProperty("line.separator");
      trackInfoTitle = streamInfo.getSongTitle().length() > 0
          ? audioItem.title + lineTerminator + lineTerminator + streamInfo.getSongTitle()
          : audioItem.title;
      metadataText = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
          + lineTerminator
          + getString(R.string.metadata_current_listeners,
              Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))
          + lineTerminator
          + getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners))
          + lineTerminator
          + getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners))
          + lineTerminator
          + getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
    } else {
      trackInfoTitle = audioItem.title;
      metadataText = "";
    }
    trackInfoShoutcast = metadataText;
    // Streams have no artist, album or year, so those fields are blanked and onPrepareDialog hides
    // their sections.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = audioItem.description;
  }

  private boolean hasChangedHtml(String html) {
    boolean changed = false;
    // True for any non-null URL other than the last failed one; a null URL counts as unchanged.
    if (html != null && !html.equals(lastBadHtml)) {
      changed = true;
    }
    return changed;
  }

  private void applyColorTheme(int color) {
    // -1 takes the primary color from the text color of the toolbar theme; any other value is used
    // directly. The tint is then the theme's accent for that color when the theme attribute
    // resolves.
    if (color == -1) {
      int colorId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
      if (colorId != 0) {
        primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, colorId));
      }
    } else {
      primaryColor = color;
    }
    tintColor = primaryColor;
    int colorId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
    if (colorId != 0) {
      tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, colorId), primaryColor);
    }

    // The play, pause and stop icons and the title and time texts all take the primary color.
    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }

    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }

    imageView = (ImageView)findViewById(R.id.stop);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
  }

  @Override
  protected void onToolbarSwatchReady(int toolbarSwatch, int statusSwatch) {
    // A toolbar swatch of -1 leaves the controls' background as it is; the status swatch goes to
    // applyColorTheme, where -1 falls back to the theme colors.
    if (toolbarSwatch != -1) {
      toolbarColor = toolbarSwatch;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyColorTheme(statusSwatch);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }
}
