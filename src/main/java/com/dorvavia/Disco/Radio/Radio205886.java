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

public class Radio205886 extends AndromoActivity implements View.OnClickListener,
  AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
  //--------------------------------------------------------------------------
  // Static members
  //--------------------------------------------------------------------------
  
  private static boolean initialized = true;
  
  // The ParentChecker maintains the relationship between this activity and
  // its parent
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  //--------------------------------------------------------------------------
  // Private variables
  //--------------------------------------------------------------------------

  private int toolbarColor;

  private String statusText;

  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  
  // We use this LocalBroadcastManager to send and receive local broadcasts
  private LocalBroadcastManager broadcastManager;
  
  private CacheSyncTask cacheSyncTask;

  private View trackInfoView;
  
  // GUI state
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  // The track for which we're getting info
  AudioItem pendingTrack;

  // AsyncTask for retrieving track info
  TrackInfoTask trackInfoTask;

  // The HTML source we got from a stream the last time we tried to retrieve
  // info from it
  volatile String lastBadHtml;
  
  private boolean playlistExpandable;
  private boolean autoPlayPending;
  private boolean configChanging;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;

  // If we are told to start the progress after the action is ready
  private boolean refreshPending;

  // If we need to restore the action to get a refresh action
  private boolean needRefreshAction;

  boolean showingTrackInfo;
  
  private Playlist playlist;
  private CacheSession cacheHelper;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * -1 means not looked up yet. onCreate fills it.
   */
  int appLabelIndex = -1;
  private int pendingPermissionCode = -1;
  private int pendingPosition = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  
  // Toolbar text colors applied to the controls
  private int toolbarTextColor = 0xDFFFFFFF;
  private int toolbarTextColorAlt = 0xDFFFFFFF;
  
  // True if we are bound to the audio service
  private boolean serviceBound = false;
  
  // True if service binding was requested, in case we need to track when the
  // bind operation completes.
  private boolean serviceBindRequested = false;
  
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareOptionVisible = true;

  private boolean blinkVisible = false;
  
  /**
   * Created while the activity is constructed on the main thread, so runnables posted to it run
   * there.
   */
  private final Handler handler = new Handler();

  private int lastRotation = -1;
  
  // Track to start playing. -1 == auto-play disabled.
  private int autoPlayTrack = -1;
  
  // ==================================================
  // ServiceConnection to the audio service
  // ==================================================
  
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      // The binder is cast to ServiceBinder and the service is read through its serviceReference,
      // so audioService may still be null here. Every use below checks it before touching the
      // service.
      audioService = (AudioService)((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      syncPlaybackUi();
      if ((audioService != null) && isPlayingThisPlaylist())
      {
        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
        {
          if (blinker != null)
          {
            blinker.start();
          }
        }
        
      } // synchronize UI
      if ((playlist != null) && (audioService != null))
      {
        // See if the audio service has the same playlist
        Playlist aPlaylist = audioService.getPlaylist();
        // A missing or empty service playlist is replaced by ours. The first connection from this
        // screen therefore leaves the service holding this station list, with auto-start turned
        // off.
        if ((aPlaylist == null) || (aPlaylist.size() == 0))
        {
          // The service has no playlist, or it's empty. Set its
          // playlist to be ours.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlayOnLoad(false);
          
        }
        else if (playlist.isSamePlaylist(aPlaylist))
        {
          // The playlist in the audio service is the same one we have, so
          // use the service's playlist object.
          playlist = aPlaylist;
          
          // From here on the activity holds the very object the service returned. The adapter is
          // pointed at it too, so the list shows the service's current index and playback state.
          audioService.playerType = 3;
          audioService.setAutoPlayOnLoad(false);
          
          AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.setPlaylist(aPlaylist);
          }
          
        } // same playlist
        
        // A track index from the launching intent wins over the plain auto-play flag. Both are
        // cleared once used, so a later reconnect does not start playback again.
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
      
    } // onServiceConnected()

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      serviceBound = false;
    } // onServiceDisconnected()

  }; // audioServiceConnection
  
  // ==================================================
  // ServiceConnection to AudioCache helper service
  // ==================================================
  
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      audioCacheService = (AudioCacheService)((ServiceBinder) service).serviceRef.get();
      cacheServiceBound = true;
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.prefetch("Radio205886_cache.dat");
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Radio205886.this;
      cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheServiceBound = false;
      // cacheHelper is dropped together with the binding.
      cacheHelper = null;
    }
    
  }; // cacheServiceConnection
  
  // ==================================================
  // BlinkTimer for blinking things on and off
  // ==================================================
  
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (timeCurrentView != null)
      {
        // Visibility is set from the flag and then the flag flips, so successive ticks alternate
        // between visible and invisible.
        if (blinkVisible)
        {
          timeCurrentView.setVisibility(View.VISIBLE);
        }
        else
        {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
      
    }
    
  });
  
  // ==================================================
  // Private member functions
  // ==================================================

  private boolean canWriteSettings()
  {
    // API 23 introduced the runtime check for writing system settings. Older releases grant it at
    // install time.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      return Settings.System.canWrite(this);
    }
    else
    {
      // Permission granted at install time
      return true;
    }
    
  } // canWriteSettings()
  
  /**
   * Example: title "Song", album "Best", artist "Band", no description gives "Song (Best, Band)".
   * A stream then gets a space and its URL appended. Without a title only the URL is used. The
   * result is always passed through listening_to.
   */
  private String buildNowPlayingText(AudioItem trackItem)
  {
    // Start out with an empty string, which is used if there is nothing
    // to describe.
    String text = "";
    
    if (trackItem != null)
    {
      String nowPlayingTrackTitle = trackItem.title;
    
      if ((nowPlayingTrackTitle != null) && (nowPlayingTrackTitle.length() > 0))
      {
        String nowPlayingTrackAlbum = trackItem.album;
        String nowPlayingTrackArtist = trackItem.artist;
        String nowPlayingTrackDescription = trackItem.year;
        boolean haveAlbum = (nowPlayingTrackAlbum != null) && (nowPlayingTrackAlbum.length() > 0);
        boolean haveArtist = (nowPlayingTrackArtist != null) && (nowPlayingTrackArtist.length() > 0);
        boolean haveDescription = (nowPlayingTrackDescription != null) && (nowPlayingTrackDescription.length() > 0);
        text = nowPlayingTrackTitle;
          
        if (haveAlbum || haveArtist || haveDescription)
        {
          text += " (";
          
          if (haveAlbum)
          {
            text += nowPlayingTrackAlbum;
              
            if (haveArtist)
            {
              text += ", " + nowPlayingTrackArtist;
            }
              
            if (haveDescription)
            {
              text += ", " + nowPlayingTrackDescription;
            }
              
          }
          else if (haveArtist)
          {
            text += nowPlayingTrackArtist;
              
            if (haveDescription)
            {
              text += ", " + nowPlayingTrackDescription;
            }
              
          }
          else if (haveDescription)
          {
            text += nowPlayingTrackDescription;
          }
            
          // Add the closing parenthesis
          text += ")";
    
        } // need track description

        // See if we need to add the stream URL after the now playing text
        if (trackItem.hasShareableUri())
        {
          if (text.length() > 0)
          {
            text += " ";
          }
          text += trackItem.uri;
            
        } // is a web stream
          
        
      } // !empty track title
      else
      {
        // This track has no title, so we'll just use its URL
        String nowPlayingTrackUrl = trackItem.uri;
      
        // The URL is used only in this branch, so a stream's URL is not added a second time.
        if ((nowPlayingTrackUrl != null) && (nowPlayingTrackUrl.length() > 0))
        {
          text = trackItem.uri;
        }
        
      } // can't use track title
        
    } // track item is not null
    
    return getString(R.string.listening_to, text);
    
  } // buildNowPlayingText()

  /**
   * Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm. The same numbers
   * are the context menu group ids and the cases in onRequestPermissionsResult, so all three must
   * stay in step. Code and position are stored because the answer arrives later in a callback.
   */
  private void requestRingtonePermission(int requestCode, int position)
  {
    pendingPermissionCode = requestCode;
    pendingPosition = position;

    // Storage permission is a separate requirement from WRITE_SETTINGS. Only when it is already
    // held is the ringtone set straight away.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      // When the user refused before, a confirmation explains the need first. Declining or
      // cancelling clears the pending values, so no later result acts on them.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        // Explain why we need the permission before asking for it
        showConfirmDialog(getString(R.string.file_save_permission_request),
                          new DialogInterface.OnClickListener()
                          {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                              if (which == DialogInterface.BUTTON_POSITIVE)
                              {
                                // The code is read from pendingPermissionCode at click time rather
                                // than from requestCode. Both hold the same value unless another
                                // request replaced it while the dialog was open.
                                ActivityCompat.requestPermissions(Radio205886.this,
                                                                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                  pendingPermissionCode);
                              }
                              else
                              {
                                pendingPermissionCode = -1;
                                pendingPosition = -1;
                              }
                            }
                          },
                          new DialogInterface.OnCancelListener()
                          {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                              pendingPermissionCode = -1;
                              pendingPosition = -1;
                            }
                          });
        return;
      }

      // From here the work continues in onRequestPermissionsResult, which reads pendingPosition.
      ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      return;
    }

    // We already have the permission
    switch (requestCode)
    {
      case 1:
        setRingtone(position, RingtoneManager.TYPE_RINGTONE);
        break;

      case 2:
        setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case 3:
        setRingtone(position, RingtoneManager.TYPE_ALARM);
        break;

      default:
        break;
    }

    // The pending values are cleared here only on the immediate path. The asynchronous paths clear
    // them in their own callbacks.
    pendingPermissionCode = -1;
    pendingPosition = -1;

  } // requestRingtonePermission()

  /**
   * WRITE_SETTINGS cannot be granted through a runtime dialog, so the user is sent to the system
   * settings screen. The answer comes back in onActivityResult under request code 50, which must
   * match the case there.
   */
  private void requestWriteSettingsPermission(int requestCode, int position)
  {
    pendingPermissionCode = requestCode;
    pendingPosition = position;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
                      new DialogInterface.OnClickListener()
                      {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                          if (which == DialogInterface.BUTTON_POSITIVE)
                          {
                            // Let the user grant the permission in the system settings
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            // The settings screen opens for the package named in this URI, so it
                            // has to be this application's package.
                            intent.setData(Uri.parse("package:com.dorvavia.Disco.Radio"));
                            startActivityForResult(intent, 50);
                          }
                          else
                          {
                            pendingPermissionCode = -1;
                            pendingPosition = -1;
                          }
                        }
                      },
                      new DialogInterface.OnCancelListener()
                      {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                          pendingPermissionCode = -1;
                          pendingPosition = -1;
                        }
                      });

  } // requestWriteSettingsPermission()

  /**
   * The maximum age in milliseconds goes to the playlist manager. The file name is the same one
   * used by expandPlaylist and savePlaylist. The answer arrives as PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAgeMilliseconds)
  {
    // Load the expanded playlist from the file it's stored in
    Intent loadPlaylistIntent = new Intent("com.dorvavia.Disco.Radio.Radio205886.PlaylistManager.action.LOAD", 
                                           null, 
                                           this, 
                                           Radio205886_PlaylistManager.class);
    loadPlaylistIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio205886_playlist.json");
    loadPlaylistIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
    startService(loadPlaylistIntent);

  } // loadPlaylist()
  
  private void showConfirmDialog(String message, 
                                 DialogInterface.OnClickListener listener, 
                                 DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
    
  } // showConfirmDialog()
  
  /**
   * -1 means the color comes from the toolbar theme. If that attribute is not set,
   * toolbarTextColor keeps its previous value. The alt color also comes from the theme, with the
   * primary color as its fallback.
   */
  private void applyToolbarColors(int defaultToolbarTextColor)
  {
    // -1 means that the color should come from the theme
    if (defaultToolbarTextColor == -1)
    {
      // Check if we have any changes defined in our theme
      int themeResId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
      
      if (themeResId != 0)
      {
        toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
        
      } // theme found
      
    }
    else
    {
      // Use the color we got passed in
      toolbarTextColor = defaultToolbarTextColor;
      
    } // don't use default color
    
    // Starts equal to the main color so it has a value when no toolbar theme is defined.
    toolbarTextColorAlt = toolbarTextColor;
    
    // Check if we have any changes defined in our theme
    int themeResId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
    
    if (themeResId != 0)
    {
      toolbarTextColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), toolbarTextColor);
      
    } // theme found
    
    // Get the objects whose color we're going to update
    ImageView playButton = (ImageView)findViewById(R.id.play);
    
    if (playButton != null)
    {
      playButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }
    
    ImageView pauseButton = (ImageView)findViewById(R.id.pause);
    
    if (pauseButton != null)
    {
      pauseButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }
    
    TextView trackTitle = (TextView)findViewById(R.id.track_title);
    
    if (trackTitle != null)
    {
      trackTitle.setTextColor(toolbarTextColor);
    }
    
    TextView timeCurrent = (TextView)findViewById(R.id.time_current);

    if (timeCurrent != null)
    {
      timeCurrent.setTextColor(toolbarTextColor);
    }

    ImageView stopButton = (ImageView)findViewById(R.id.stop);
    
    if (stopButton != null)
    {
      stopButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }
    
  } // applyToolbarColors()
  
  /**
   * Checks, in order: external storage mounted, a playlist present, a valid position, not a live
   * stream, and, for ringtones only, a phone radio. Each failure shows a toast and starts nothing.
   * Notification and alarm sounds are allowed without telephony.
   */
  private void setRingtone(int position, int ringtoneType)
  {
    String state = Environment.getExternalStorageState();
    
    if (Environment.MEDIA_MOUNTED.equals(state))
    {
      if (playlist != null)
      {
        AudioItem selection = null;
        
        if (playlist.isValidIndex(position))
        {
          // Get the track from the current playlist corresponding to 
          // the selected track
          selection = playlist.getItem(position);
          
        } // valid index
        
        if (selection != null)
        {
          if (selection.type.isLiveStream())
          {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_live_stream, 
                                     getRingtoneTypeName(ringtoneType)),
                                     Toast.LENGTH_LONG)
                 .show();
            return;

          }
          else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this,
                           R.string.unable_to_set_ringtone_on_wifi,
                           Toast.LENGTH_LONG)
                 .show();
            return;

          }

          // Start the service that will set the ringtone
          Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
          // Only the item, its folder and the ringtone type are passed. The outcome arrives as a
          // RINGTONE_SET or ERROR broadcast for SetRingtoneReceiver.
          setRingtoneIntent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_ITEM", selection);
          setRingtoneIntent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          setRingtoneIntent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(setRingtoneIntent);
          
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } // could not get selected item
        
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      } // no playlist
      
    }
    else 
    {
      Toast.makeText(this, 
                     getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), 
                     Toast.LENGTH_LONG)
           .show();
    } // No external storage
    
  } // setRingtone()

  /**
   * statusText is what onSaveInstanceState stores and what the stopped-state checks compare with
   * no_track.
   */
  private void setTrackTitle(String title)
  {
    // Save the text in case we need to grab it
    statusText = title;

    // Looked up lazily because onStop and playTrack null this field.
    if (trackTitleView == null)
    {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    
    if (trackTitleView != null)
    {
      trackTitleView.setText(title);
    }
    
  } // setTrackTitle()

  /**
   * A single Toast is reused, so rapid messages replace the visible one instead of queuing. Null
   * or empty messages are ignored.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (toast == null)
      {
        // The toast has not been created
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
  
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
      
    } // valid message to show
    
  } // showToast()
  
  /**
   * Sets the playlist index first, then resolves the item through the adapter. Nothing is sent
   * when the adapter has no item at that position or the service is not connected. recyclerView is
   * assumed to have been set in onCreate.
   */
  private void playTrack(int position)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(position);
    }
    
    // Get the adapter for the recycler view
    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
    AudioItem selection = null;
    
    if (adapter != null)
    {
      // Get the track from the current playlist corresponding to the selected track
      selection = adapter.getItem(position);
      
    } // adapter found
    
    if ((selection != null) && (audioService != null))
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlayOnLoad(false);

      // We need to start the service with a new intent
      Intent playTrackIntent = 
        new Intent(audioService.getPlayAction(), 
                   null, 
                   this, 
                   audioService.getClass());

      // Pass in the track we want to play
      playTrackIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", position);

      // Start playing the requested track
      startService(playTrackIntent);
      
      // Clearing the cached view makes the next syncPlaybackUi write the new track's title.
      // syncPlaybackUi only sets the title when this field is null.
      trackTitleView = null;
      
      // When not yet bound, this binds with the same intent and returns. onServiceConnected
      // performs the UI sync once the connection exists.
      if (!serviceBound)
      {
        serviceBindRequested = true;
        bindService(playTrackIntent, 
                    audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        return;
      }

      syncPlaybackUi();
      
    } // track is not null
    
  } // playTrack()

  /**
   * Only the three RingtoneManager types are accepted. Any other value throws
   * IllegalArgumentException, even while a toast message is being built.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    int id;

    switch (ringtoneType)
    {
      case RingtoneManager.TYPE_ALARM       : id = R.string.alarm_sound; break;
      case RingtoneManager.TYPE_NOTIFICATION: id = R.string.notification_sound; break;
      case RingtoneManager.TYPE_RINGTONE    : id = R.string.ringtone; break;
      default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return getString(id);

  } // getRingtoneTypeName()

  private static String getEventName()
  {
    // Yields "radio_event".
    return "Radio".toLowerCase() + "_event";
  }
  
  /**
   * The playlist manager reads the playlist handed over through the static setCurrentPlaylist, so
   * that call must come before startService. With SAVE_AFTER_EXPANDING the result is written to
   * the same JSON file that loadPlaylist reads. Completion arrives as PLAYLIST_EXPANDED or ERROR.
   */
  private void expandPlaylist()
  {
    // We need to expand and save the playlist
    Intent playlistIntent = 
      new Intent("com.dorvavia.Disco.Radio.Radio205886.PlaylistManager.action.EXPAND", 
                 null, 
                 getApplicationContext(), 
                 Radio205886_PlaylistManager.class);

    // Set the playlist that will be expanded
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Radio205886/radio_playlist_404187_432666_205886";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaylistShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    // The class name serves as the playlist id. onCreate uses the same value for the static
    // playlist.
    expander.id = getClass().getName();

    // Make the new playlist available to be retrieved
    Radio205886_PlaylistManager.setCurrentPlaylist(expander.build());

    // Pass in parameters for expanding the playlist
    playlistIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID",        R.array.Radio205886_track_files);
    playlistIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID",       R.array.Radio205886_track_titles);
    playlistIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio205886_track_descriptions);
    playlistIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",  R.array.Radio205886_track_types);
    playlistIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME",            "Radio205886_playlist.json");
    playlistIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    // Start the service
    startService(playlistIntent);

    // The indicator is shown now and hidden by the PLAYLIST_EXPANDED broadcast or an
    // ERROR_EXPANDING status.
    startRefreshIndicator();

  } // expandPlaylist()

  /**
   * Creates the adapter on the first call and only swaps the playlist afterwards. It then restores
   * the scroll position saved by savePlaylistState and handles a pending auto-play.
   */
  private void refreshPlaylistView()
  {
    if (recyclerView == null)
    {
      return;
    }
    
    if (recyclerView.getAdapter() == null)
    {
      // Display the list of tracks on the page
      recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio205886));
    }
    else
    {
      AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
      
      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
      }
    }

    // Sync the entries' cache states with the cache service, when it is there
    if (audioCacheService != null)
    {
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = this;
      cacheSyncTask.execute();
    }
    
    // Restore the saved list position
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    
    if (prefs != null)
    {
      // "listIndex" is written by savePlaylistState into the same per-activity preferences. The
      // default 0 scrolls to the top on first run.
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(index);
      }
    }
    
    // Start auto-play if it was requested
    if (playlist != null)
    {
      if (audioService != null)
      {
        if (autoPlayTrack >= 0)
        {
          // See if we're playing the playlist that the audio service has
          boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          
          // Auto-play takes over only when the service is still preparing or is paused on a
          // different playlist. Otherwise the service's current playback is left alone.
          if (audioService.isStopped() || 
              (audioService.isPaused() && !samePlaylist))
          {
            playTrack(autoPlayTrack);
          }
          // Reset even when playback was skipped, so the request is not acted on again.
          autoPlayTrack = -1;
        }
        else if (autoPlayPending)
        {
          // See if we're playing the playlist that the audio service has
          boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          
          if (audioService.isStopped() || 
              (audioService.isPaused() && !samePlaylist))
          {
            // Play the default track, which is the first one
            playTrack(0);
          }
        }
        // Cleared only while the service is connected. Otherwise onServiceConnected still sees the
        // flag and plays the first track.
        autoPlayPending = false;
      }
    }
    
  } // refreshPlaylistView

  /**
   * False while the service is not connected or no playlist is loaded. The receivers use it to
   * drop broadcasts about other playlists.
   */
  private boolean isPlayingThisPlaylist()
  {
    return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * A fixed, named preferences file holds repeat and shuffle. It is separate from the per-activity
   * file used for the list position.
   */
  private SharedPreferences getAudioPreferences()
  {
    return getSharedPreferences("com.dorvavia.Disco.Radio.AudioActivity", Context.MODE_PRIVATE);
  }
  
  private Playlist.ShuffleMode getPlaylistShuffleMode()
  {
    String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
    Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

    if (mode == null)
    {
      if (playlist != null)
      {
        return playlist.shuffleMode;
      }

      if (audioService != null)
      {
        return audioService.getShuffleMode();
      }

      // The default
      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    
    return mode;
    
  } // getPlaylistShuffleMode()

  /**
   * Called from onPause and before a manual refresh. commit() writes synchronously, so the values
   * are stored before this returns.
   */
  private void savePlaylistState()
  {
    if (layoutManager == null)
    {
      return;
    }

    // Save the index of the first visible item of the list view
    int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
    // NO_POSITION, as with an empty list or no fully visible row, is stored as 0.
    if (firstVisibleItemPosition == RecyclerView.NO_POSITION)
    {
      firstVisibleItemPosition = 0;
    }

    SharedPreferences prefs = getPreferences(MODE_PRIVATE);

    if (prefs != null)
    {
      // Record the first visible item index
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null)
      {
        prefsEditor.putInt("listIndex", firstVisibleItemPosition);

        if (playlist != null)
        {
          // Save the current index in the playlist
          prefsEditor.putString("playerState", playlist.playbackState.name());
          prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
        }

        // Save immediately
        prefsEditor.commit();
      }
    }

  } // savePlaylistState()

  /**
   * Before onCreateOptionsMenu has run there is no menu item. The request is then kept in
   * refreshPending, replayed when the menu is built, and carried across rotation in the saved
   * state.
   */
  private void startRefreshIndicator()
  {
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      refreshPending = false;
    }
    else
    {
      refreshPending = true;
    }

  } // startRefreshIndicator()

  private void stopRefreshIndicator()
  {
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    refreshPending = false;

  } // stopRefreshIndicator()

  /**
   * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE counts as none.
   */
  private boolean hasTelephony()
  {
    TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Does nothing unless the service is on this screen's playlist. A position of -1 is shown as
   * "0:00". While playing, it schedules progressUpdater, which reposts itself every 1000 ms until
   * playback stops.
   */
  private void syncPlaybackUi()
  {
    if ((audioService != null) && isPlayingThisPlaylist())
    {
      // See if we have a track
      if (audioService.hasTrack())
      {
        if (trackTitleView == null)
        {
          setTrackTitle(audioService.getNowPlayingText());
        }
        
        int currentPosition = audioService.getCurrentPosition(); 
        
        if (currentPosition != -1)
        {
          setTimeText(TimeFormatter.format(currentPosition));
        }
        else
        {
          setTimeText("0:00");
        }
        
        if (audioService.isPlaying() && (timeCurrentView != null))
        {
          timeCurrentView.postDelayed(progressUpdater, 1000);
        }
        
      }
      else
      {
        // We have not started playing
        setTimeText("0:00");
        
      } // not playing yet
      
      updatePlayButtons(audioService.isPlaying());

    } // synchronize UI
    
  } // syncPlaybackUi()

  /**
   * The playlist is handed over through the static setCurrentPlaylist before the service starts,
   * because the service reads it from there.
   */
  private void savePlaylist()
  {
    // Save the playlist to its file
    Intent savePlaylistIntent = new Intent("com.dorvavia.Disco.Radio.Radio205886.PlaylistManager.action.SAVE", null, this, Radio205886_PlaylistManager.class);
    
    savePlaylistIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio205886_playlist.json");
    
    // Hand the current playlist to the playlist manager
    Radio205886_PlaylistManager.setCurrentPlaylist(playlist);
    
    startService(savePlaylistIntent);
      
  } // savePlaylist()

  private void updatePlayButtons(boolean isPlaying)
  {
    // The pause button shows only while the service plays this screen's playlist. isPlaying being
    // true for another playlist still shows play.
    boolean showPause = isPlaying && isPlayingThisPlaylist();
    
    // Get pointers to the play and pause buttons
    if (playButton == null)
    {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    
    if (playButton != null)
    {
      if (showPause)
      {
        playButton.setVisibility(View.GONE);
      }
      else
      {
        playButton.setVisibility(View.VISIBLE);
      }
      
    } // play button is valid
    
    if (pauseButton == null)
    {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    
    if (pauseButton != null)
    {
      if (showPause)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
      
    } // pause button is valid
    
  } // updatePlayButtons()

  /**
   * False for null. Otherwise it tells whether the URL differs from the one whose lookup last
   * returned unusable HTML.
   */
  private boolean isNewBadHtml(String html)
  {
    return (html != null) && !html.equals(lastBadHtml);
  }

  // Checks whether a cached file exists on storage
  private boolean isCachedFilePresent(String path)
  {
    // Evaluated left to right, so getFilePath is only called with a bound service and a non-empty
    // path.
    return (audioCacheService != null) &&
           (path != null) &&
           (path.length() > 0) &&
           new File(audioCacheService.getFilePath(path)).exists();
  }

  // Hands the given playlist to the audio service, keeping the service's
  // current track if the playlist is the same one it is playing
  private void attachPlaylistToService(Playlist newPlaylist)
  {
    // Nothing is handed over while the service is not connected or when the new playlist is null.
    if ((audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      
      if (servicePlaylist != null)
      {
        Playlist.ensureInitialized();
        
        // When the service holds a different object, it is only replaced if that object represents
        // the same playlist. A foreign playlist makes the method return without calling
        // setPlaylist, so the service keeps playing it.
        if (!servicePlaylist.isEqualTo(playlist))
        {
          if (!servicePlaylist.isSamePlaylist(newPlaylist))
          {
            return;
          }
          
          // See if we still have a valid index
          int index = servicePlaylist.getCurrentIndex();
          
          // The stored index is trusted only while it still points at the track the service is
          // playing. Otherwise the track is looked up in the new list, first by item and then by
          // URL. This covers a rebuilt list whose order or objects changed.
          if ((index == -1) ||
              !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
          {
            // See if we can find the correct item
            AudioItem currentItem = audioService.getCurrentItem();
            
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
            
              if (index == -1)
              {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
            
          // A track that was not found leaves index at -1. In that case the new playlist's own
          // current index is left as it is.
          if (newPlaylist.isValidIndex(index))
          {
            newPlaylist.setCurrentIndex(index);
          }
          
        } // different playlist object
        
        // The new playlist takes the service's playback state so the list rows reflect what is
        // actually playing.
        newPlaylist.playbackState = audioService.getPlaybackState();
        
      } // have service playlist
      
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
    
  } // attachPlaylistToService()

  /**
   * May be called from a background callback. All view and dialog work is posted to handler, which
   * runs on the main thread because the activity created it there.
   */
  private void showTrackInfo(final AudioItem track, final StreamInfo streamInfo)
  {
    trackInfoTask = null;
    pendingTrack = null;
    
    // Show the info
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(3);
          
          // StreamInfo.empty() is compared by reference, so only that shared instance counts as no
          // info.
          if ((streamInfo != null) && (streamInfo != StreamInfo.empty()))
          {
            String lineSeparator = System.getProperty("line.separator");
            // Example: title "Station" with description "Jazz" gives "Station", two line
            // separators, then "Jazz".
            trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? track.title + lineSeparator + lineSeparator + streamInfo.getSongTitle()
                                                                      : track.title;
            // A status of 0 is shown as offline, any other value as online.
            trackInfoShoutcast = getString(streamInfo.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + lineSeparator +
                                 getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSeparator +
                                 getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSeparator +
                                 getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSeparator +
                                 getString(R.string.metadata_bitrate, streamInfo.bitrate);
            
          }
          else
          {
            trackInfoTitle = track.title;
            trackInfoShoutcast = "";
            
          } // no stream info
          
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = track.description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          
          showDialog(2);
          
          isNewBadHtml(track.uri);
        }
      });
    }
    
  } // showTrackInfo()

  // ==================================================
  // Private member classes
  // ==================================================
  
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    public PlaylistManagerReceiver()
    {
    }
    
    /**
     * LOADED and EXPANDED install the new playlist. NOT_LOADED falls back to expanding. ERROR only
     * hides the refresh indicator, and only for expand failures.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      
        // Determine which action was received
        if ("com.dorvavia.Disco.Radio.Radio205886.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
          // This is computed before playlist is replaced, so it compares the service's playlist
          // with the old one. It is also true when the service has no playlist yet. It is false
          // when the service is not connected, which keeps audioService non-null at the
          // setPlaylist call below.
          boolean samePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
          // Repeat comes from the playlist being replaced (OFF without one) and shuffle from
          // getPlaylistShuffleMode. These override whatever the loaded file held, and the
          // savePlaylist call below writes them back.
          Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
          Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
          Playlist audioPlaylist = Radio205886_PlaylistManager.getCurrentPlaylist();

          // Use the loaded playlist
          if (audioPlaylist != null)
          {
            playlist = audioPlaylist;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            
            attachPlaylistToService(playlist);
            
            // Update the GUI to reflect the new list
            refreshPlaylistView();

            // Save the playlist so it can pick up properties we've changed
            savePlaylist();
          
            // See if we need to restore the association between the audio service and its playlist 
            if (samePlaylist)
            {
              audioService.setPlaylist(playlist);
              audioService.playerType = 3;
            }
            
            syncPlaybackUi();
              
            if ((audioService != null) && isPlayingThisPlaylist())
            {
              if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
              {
                if (blinker != null)
                {
                  blinker.start();
                }
                
              } // paused
                
            } // playing the correct playlist
          } // playlist is not null
        }
        else if ("com.dorvavia.Disco.Radio.Radio205886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
          // The playlist could not be loaded, so expand it instead
          expandPlaylist();
          
        }
        else if ("com.dorvavia.Disco.Radio.Radio205886.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
          boolean samePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
          Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
          Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
          Playlist audioPlaylist = Radio205886_PlaylistManager.getCurrentPlaylist();
          
          // Use the expanded playlist
          if (audioPlaylist != null)
          {
            playlist = audioPlaylist;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            
            attachPlaylistToService(playlist);
            
            // Update the GUI to reflect the new list
            refreshPlaylistView();

            // See if we need to restore the association between the audio service and its playlist 
            if (samePlaylist)
            {
              audioService.setPlaylist(playlist);
              audioService.playerType = 3;
            }
            
          } // playlist is not null
          
          // Stopped for every EXPANDED broadcast, including one that handed back no playlist.
          stopRefreshIndicator();
                    
        }
        else if ("com.dorvavia.Disco.Radio.Radio205886.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        { 
          // Nothing to do once the playlist is saved
          
        }
        else if ("com.dorvavia.Disco.Radio.Radio205886.PlaylistManager.broadcast.ERROR".equals(action))
        {
          String status = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS");
          
          if (status != null)
          {
            // valueOf throws IllegalArgumentException for a status that is not a PlaylistStatus
            // name.
            PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
            
            switch (playlistStatus)
            {
              case ERROR_SAVING:
              case ERROR_LOADING:
                break;
                
              case ERROR_EXPANDING:
              {
                // Hide the refresh icon
                stopRefreshIndicator();
              }
              break;

              default:
                break;
              
            } // switch (playlistStatus)
            
          } // status is not null
          
        } // error signal received
        
    } // onReceive()
    
  } // PlaylistManagerReceiver class
  
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    public AudioServiceReceiver()
    {
    }
    
    /**
     * With no connection every broadcast is dropped, because isPlayingThisPlaylist requires
     * audioService.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      
      // Make sure the notification is for this playlist
      if (!isPlayingThisPlaylist())
      {
        return;
      }
      
      if ("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED".equals(action))
      {
        String stateText = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.STATE");
        intent.getIntExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 0);
        // valueOf throws NullPointerException for a missing state name and
        // IllegalArgumentException for an unknown one.
        AudioService.PlaybackState id = AudioService.PlaybackState.valueOf(stateText);
        
          switch (id)
          {
            case Preparing:
              
              if (audioService != null)
              {
                setTrackTitle(audioService.getNowPlayingText());
              }
              
              updatePlayButtons(true);
              
              if ((blinker != null) && (timeCurrentView != null))
              {
                blinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
              
              if (seekBar != null)
              {
                seekBar.setProgress(0);
              }
              
              setTimeText("0:00");
              
              break;
              
            case Stopped:         // Playback has stopped
              
              if (seekBar == null)
              {
                seekBar = (SeekBar)findViewById(R.id.seekbar);
              }
              
              if (seekBar != null)
              {
                seekBar.setProgress(0);
              }
              
              setTimeText("0:00");
              updatePlayButtons(false);
              
              if ((blinker != null) && (timeCurrentView != null))
              {
                blinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
              
              // Stopping blanks the title unless it already reads no_track, so that placeholder
              // survives.
              if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
              {
                setTrackTitle("");
              }
              
              break;
              
            case Playing:         // Playback has started
            {
              syncPlaybackUi();
              
              updatePlayButtons(true);
              
              if ((blinker != null) && (timeCurrentView != null))
              {
                blinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
              
            }
            break;
            
            case Paused:          // Track has been paused
              
              updatePlayButtons(false);
              
              if (blinker != null)
              {
                blinker.start();
              }
              break;
              
            default:              // No operation required
              break;
              
          } // switch state
          
        // Every state change redraws all rows, since the previous and the new track rows may both
        // change.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
    
        if (adapter != null)
        {
          // Update the entire view
          adapter.notifyDataSetChanged();
          
        } // adapter is valid
        
      }
      else if ("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED".equals(action))
      {
        // Update the elapsed time display
        if (seekBar != null)
        {
          // The position defaults to 0 when the extra is missing.
          int currentPosition = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
          
          seekBar.setProgress(currentPosition);
          setTimeText(TimeFormatter.format(currentPosition));
          
        }
        else
        {
          int currentPosition = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
          
          setTimeText(TimeFormatter.format(currentPosition));

        }
      }
      else if ("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        // Get the now playing text for the current track
        String title = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT");
        
        // An empty title becomes no_track. While stopped, any other title is blanked, matching the
        // Stopped handling above.
        if ((title == null) || (title.length() == 0))
        {
          title = getString(R.string.no_track);

        }
        else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
        {
          title = "";
        }
        
        setTrackTitle(title);

      }
      else if ("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED".equals(action))
      {
        // Nothing to do when the track changes
      }
      else if ("com.dorvavia.Disco.Radio.broadcast.ERROR".equals(action))
      {
        String message = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE");
        
        if (message != null)
        {
          setTrackTitle(message);
        }
        
      } // error broadcast received
      
    } // onReceive()
    
  } // AudioServiceReceiver class
  
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver()
    {
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
    
  } // AudioCacheServiceReceiver class
  
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    public SetRingtoneReceiver()
    {
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        // The ringtone was set
      }
      else if ("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR".equals(action))
      {
        // The ringtone could not be set
      }
    }
  } // SetRingtoneReceiver class

  //--------------------------------------------------------------------------
  // Protected functions
  //--------------------------------------------------------------------------

  // Returns a String containing a description of the activity as defined
  // in the app's strings.xml file.
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio205886_activity_title);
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
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // See if this is the result of the write settings request
    switch (requestCode)
    {
      // Request code 50 is the one requestWriteSettingsPermission uses. When the setting was
      // granted, the flow continues to the storage check for the remembered item. Both pending
      // values must still be set.
      case 50:
      {
        // See if the user gave us permission
        if (canWriteSettings())
        {
          // Continue with the request that needed the permission
          if ((pendingPermissionCode != -1) &&
              (pendingPosition != -1))
          {
            requestRingtonePermission(pendingPermissionCode, pendingPosition);
          }
        }
        else
        {
          // They denied the permission, so don't do anything.
          pendingPermissionCode = -1;
          pendingPosition = -1;
        }
      }
    }

    // The base class is called for every request code, including 50.
    super.onActivityResult(requestCode, resultCode, data);

  } // onActivityResult()

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      switch (view.getId())
      {
        case R.id.play:
        {
          if (audioService != null)
          {
            // We need to start the service with a new intent
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            Intent playIntent = new Intent(audioService.getPlayAction(), 
                                           null, 
                                           this, 
                                           audioService.getClass());

            // Falls back to index 0 when there is no playlist.
            playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX",
                                (playlist != null) ? playlist.getCurrentIndex() : 0);
            playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);

            // Start playing the requested track
            startService(playIntent);

            getEventName();
            getActivityTitleForAnalytics();
          }
        }
        break;
          
        case R.id.pause:
        {
          if (audioService != null)
          {
            // Send a pause request to the service
            Intent pauseIntent = new Intent(audioService.getPauseAction(), 
                                            null, 
                                            this, 
                                            audioService.getClass());
            startService(pauseIntent);
          }
        }
        break;
          
        case R.id.stop:
        {
          if (audioService != null)
          {
            // Send a stop request to the service
            Intent stopIntent = new Intent(audioService.getStopAction(), 
                                           null, 
                                           this, 
                                           audioService.getClass());

            startService(stopIntent);
            
          }
        }
        break;
          
        // When the service is on another playlist, prev and next only move this playlist's index
        // and redraw the list. Nothing starts playing.
        case R.id.prev:
        {
          if (isPlayingThisPlaylist())
          {
            Intent intent = new Intent(audioService.getPreviousAction(), 
                                       null, 
                                       this, 
                                       audioService.getClass());
            
            startService(intent);

          }
          else 
          {
            if (playlist != null)
            {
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
            } // no playlist
              
          } // need to set index in playlist object itself
          
        }
        break;
          
        case R.id.next:
        {
          if (isPlayingThisPlaylist())
          {
            Intent intent = new Intent(audioService.getNextAction(), 
                                       null, 
                                       this, 
                                       audioService.getClass());
            
            startService(intent);
          }
          else
          {
            // We are not playing this playlist, so just update the current
            // track index.
            if (playlist != null)
            {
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
            } // no playlist
            
          } // simply update the index
          
        }
        break;
          
        case R.id.indicator_shuffle:
        {
          Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
          
          if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
          {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          }
          else
          {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          }
          
        }
        break;
          
        case R.id.indicator_repeat:
        {
          Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
          
          switch (repeatMode)
          {
          case OFF:   
            // Change to one track repeat
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
            
          case ONE_TRACK:   
            // Change to list repeat
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
            
          case ALL_TRACKS:
            // Change to no repeat 
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;

          default:
            break;
          
          } // switch (repeatMode)
          
        }
        break;
        
      } // switch (view.getId())
      
    } // view is valid
    
  } // onClick()

  @Override
  public final void onItemClick(int position)
  {
    // Negative positions are ignored.
    if (position < 0)
    {
      return;
    }

    playTrack(position);

    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each item's id is the track position and its group id the action: 6 info, 1 ringtone, 2
   * notification, 3 alarm, 4 share. onContextItemSelected decodes both. Nothing is added for an
   * invalid position.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    AudioItem track;
    
    if ((playlist != null) && playlist.isValidIndex(position))
    {
      // Get the track item at this index
      track = playlist.getItem(position);
      
      if (track != null)
      {
        menu.setHeaderTitle(track.title);
        menu.add(6,
                 position,
                 Menu.NONE,
                 R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      
      // Ringtone is offered only with telephony, matching setRingtone, which refuses ringtones on
      // devices without it.
      if (ringtoneAllowed && hasTelephony())
      {
        // Create the "Set Ringtone..." menu item
        menu.add(1,
                 position, 
                 Menu.NONE,
                 R.string.audio_context_menu_ringtone);
      }
      
      if (notificationAllowed)
      {
        // Create the "Set Notification Sound..." menu item
        menu.add(2,
                 position, 
                 Menu.NONE,
                 R.string.audio_context_menu_notification_sound);
      }
      
      if (alarmAllowed)
      {
        // Create the "Set Alarm Sound..." menu item
        menu.add(3, 
                 position, 
                 Menu.NONE,
                 R.string.audio_context_menu_alarm_sound);
      }

      if (shareAllowed)
      {
        // Create the "Share..." menu item
        menu.add(4, 
                 position, 
                 Menu.NONE,
                 R.string.audio_context_menu_share);
      }
      
    }
    
  } // onCreateItemContextMenu()

  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    // Menu items without position information have an ID of -1
    int position = menuItem.getItemId();
    
    // Items not built by onCreateItemContextMenu carry id -1 and go to the base class. All others
    // encode the track position in their id.
    if (position == -1)
    {
      return super.onContextItemSelected(menuItem);
    }
    
    int groupId = menuItem.getGroupId();
    
    if (groupId == 6)
    {
      // Show a dialog with info about the track
      if (playlist != null)
      {
        AudioItem track = playlist.getItem(position);
        
        if (track != null)
        {
          track.type.isLiveStream();
          // pendingTrack has to be set before showDialog(3). onPrepareDialog reads it for that
          // dialog to decide which lookup to start.
          pendingTrack = track;
          showDialog(3);
          
        } // track is valid

      } // playlist is not null
      
      return true;
    }
    
    switch (groupId)
    {
      // "Set Ringtone"
      case 1:
      {
        if (ringtoneAllowed)
        {
          // Consent is two steps: first WRITE_SETTINGS through the system settings screen, then
          // the storage permission inside requestRingtonePermission.
          if (canWriteSettings())
          {
            requestRingtonePermission(1, position);
          }
          else
          {
            // Ask the user to grant the WRITE_SETTINGS permission first
            requestWriteSettingsPermission(1, position);
          }
          return true;
        } // ringtones allowed
      }
      break;
      
      // "Set Notification Sound"
      case 2:
      {
        if (notificationAllowed)
        {
          if (canWriteSettings())
          {
            requestRingtonePermission(2, position);
          }
          else
          {
            // Ask the user to grant the WRITE_SETTINGS permission first
            requestWriteSettingsPermission(2, position);
          }
          return true;
        } // notifications allowed
      }
      break;
      
      // "Set Alarm Sound"
      case 3:
      {
        if (alarmAllowed)
        {
          if (canWriteSettings())
          {
            requestRingtonePermission(3, position);
          }
          else
          {
            // Ask the user to grant the WRITE_SETTINGS permission first
            requestWriteSettingsPermission(3, position);
          }
          return true;
        } // alarms allowed
      }
      break;
      
      // "Share"
      case 4:
      {
        if (!shareAllowed)
        {
          break;
        }
        
        // Send an intent with the name of what we're listening to
        Intent intent = null;
        
        if (playlist != null)
        {
          AudioItem trackItem = playlist.getItem(position);
          
          if (trackItem != null)
          {
            String text = buildNowPlayingText(trackItem);
            
            if (text.length() == 0)
            {
              // Use the name of the radio station instead
              text = getString(R.string.listening_to, StationNames.getName(this, appLabelIndex));
            }
            
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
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

        if (intent != null)
        {
          startActivity(intent);
          return true;
        }
      }
      break;

      case 11:
      {
        // Download this item and play it when it has been cached
        if (playlist != null)
        {
          AudioItem item = playlist.getItem(position);
          
          // Only remote items that are not live can be downloaded. Other items are consumed
          // without action.
          if ((item != null) && item.isDownloadable() && !item.type.isLiveStream())
          {
            // Each PendingIntent gets its own request code from IdGenerator. PendingIntents that
            // differ only in their extras are otherwise matched to the same one and overwrite each
            // other.
            int id = IdGenerator.next();
            Playlist currentPlaylist = playlist;
            String title = item.title;
  
            // Create the intent that will be used to start playback once
            // the file has been downloaded
            Intent playIntent = 
              new Intent("com.dorvavia.Disco.Radio.audio.action.PLAY", 
                         null, 
                         this, 
                         AudioService.class);
            
            playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
            
            // Add the parameters that can be used by the audio service to identify 
            // the current playlist.
            if (currentPlaylist != null)
            {
              playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_ID", 
                                  currentPlaylist.id);
            }
            playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_MANAGER_PREFIX", 
                                Radio205886_PlaylistManager.getActionPrefix());
            
            if ((title != null) && !title.isEmpty())
            {
              playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TITLE", title);
            }
            
            // Intent used to load the current playlist
            Intent loadIntent = Radio205886_PlaylistManager.createLoadIntent(this, "Radio205886_playlist.json");
            
            // The load intent is wrapped in a separate PendingIntent with its own id, so it is not
            // matched with the play PendingIntent created next.
            playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            
            // Create the PendingIntent that contains this intent
            PendingIntent pendingIntent = PendingIntent.getService(this, id, playIntent, 0);
  
            if (pendingIntent == null)
            {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }

            // With a bound cache service the download is requested directly. Otherwise the cache
            // service is started with the same URL and the auto-play PendingIntent carried in
            // extras.
            if (audioCacheService != null)
            {
              audioCacheService.download(item.uri, false, true, pendingIntent);
            }
            else
            {
              // Start the cache service, instructing it to download and play the file
              Intent pcsIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", 
                                            null, 
                                            getApplicationContext(), 
                                            AudioCacheService.class);

              pcsIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", item.uri);
              pcsIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", true);
              pcsIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT", pendingIntent);
    
              startService(pcsIntent);
              
            } // audio cache service is not running

            getEventName();
            getActivityTitleForAnalytics();
            
          } // cacheable track item
          
        } // valid playlist
        
      }
      return true;

      case 12:
      {
        // Queue this audio file for download
        if (playlist != null)
        {
          AudioItem item = playlist.getItem(position);
          
          if ((item != null) && item.isDownloadable() && !item.type.isLiveStream())
          {
            if (audioCacheService != null)
            {
              audioCacheService.enqueueDownload(item.uri);
                
            }
            else
            {
              // Start the audio cache service to download the file
              Intent pcsIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", 
                                            null, 
                                            getApplicationContext(), 
                                            AudioCacheService.class);

              pcsIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", item.uri);
              pcsIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false);
  
              startService(pcsIntent);
              
            }
            
          } // valid track item
          
        } // valid playlist
        
      }
      return true;
      
      case 13:
      {
        // Cancel the enqueued download request.
        if ((playlist != null) && 
            (audioCacheService != null))
        {
          AudioItem item = playlist.getItem(position);
          
          if (item != null)
          {
            audioCacheService.cancelDownload(item.uri);
              
          } // valid track item
          
        } // valid playlist and audio cache service
        
      }
      return true;

      case 14:
      case 15:
      {
        // Go to and play the referenced track
        playTrack(position);
        
        getEventName();
        getActivityTitleForAnalytics();
        
      }
      return true;

      case 16:
      {
        // Pause this audio item
        if ((audioService != null) && 
            (playlist != null) &&
            playlist.isSamePlaylist(audioService.getPlaylist()) && 
            playlist.isCurrentIndex(position))
        {
          // Acts only when the service holds this playlist and the position is playable.
          audioService.playerType = 3;
          audioService.setAutoPlayOnLoad(false);
          
          // Send a pause request to the service
          Intent pauseIntent = new Intent(audioService.getPauseAction(), 
                                          null, 
                                          this, 
                                          audioService.getClass());
          startService(pauseIntent);
          
        } // playing the current item
        
      }
      return true;

      case 17:
      {
        // Stop this audio item
        if ((audioService != null) && 
            (playlist != null) &&
            playlist.isSamePlaylist(audioService.getPlaylist()) && 
            playlist.isCurrentIndex(position))
        {
          audioService.playerType = 3;
          audioService.setAutoPlayOnLoad(false);
          
          // Send a stop request to the service
          Intent stopIntent = new Intent(audioService.getStopAction(), 
                                         null, 
                                         this, 
                                         audioService.getClass());
          startService(stopIntent);
          
        } // playing the current item
        
      }
      return true;

      case 18:
      {
        // Reset this audio item
        if ((audioService != null) && (playlist != null))
        {
          boolean updateRequired = false;
          
          // Playback is reset only for the service's own playlist. The item's stored progress is
          // zeroed whenever the cache service is bound.
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && 
              playlist.isCurrentIndex(position))
          {
            audioService.playerType = 3;
            audioService.setAutoPlayOnLoad(false);
            audioService.replay();
            
            if (audioCacheService != null)
            {
              audioCacheService.setItemProgress(playlist.getUri(position), 0);
            }
            updateRequired = true;
          }
          else if (audioCacheService != null)
          {
            audioCacheService.setItemProgress(playlist.getUri(position), 0);
            updateRequired = true;
          }
          
          if (updateRequired)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
        }
        
      }
      return true;

      case 19:
      {
        // Delete the cached file
        if (playlist != null)
        {
          AudioItem item = playlist.getItem(position);
          
          if (item != null)
          {
            if (audioCacheService != null)
            {
              audioCacheService.deleteItem(item.uri);
              
            }
            else
            {
              // Start the cache service, instructing it to delete the file
              Intent pcsIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
        
              pcsIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", item.uri);
        
              startService(pcsIntent);
            
            }
            
          } // valid track item
          
        } // valid playlist
        
      }
      return true;
      
      default:
        return super.onContextItemSelected(menuItem);
    }

    // The breaks in cases 1 to 4 end up here. Items whose feature flag is off, or whose action
    // failed with a toast, are therefore still reported as handled.
    return true;

  } // onContextItemSelected()

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    //--------------------------------------------------------------
    // Initialize class members
    //--------------------------------------------------------------
    
    broadcastManager = LocalBroadcastManager.getInstance(this);

    //--------------------------------------------------------------

    setToolbarTitle(R.string.Radio205886_activity_title);

    // Attempt to inflate the stub with the media control bar
    ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);

    if (musicControls != null)
    {
      // Inflate the music controls and add them to the content window
      musicControls.setLayoutResource(R.layout.radio_controls);
      // With NO_ID the inflated root keeps the id from its own layout.
      musicControls.setInflatedId(View.NO_ID);
      View view = musicControls.inflate();

      if (view == null)
      {
        musicControls.setVisibility(View.GONE);
      }
    }

    // Get pointers to the play and pause buttons
    if (playButton == null)
    {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }
    
    if (pauseButton == null)
    {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }
    
    if (stopButton == null)
    {
      stopButton = (ImageButton)findViewById(R.id.stop);
    }

    if (stopButton != null)
    {
      stopButton.setOnClickListener(this);
    }
    
    // The layout must contain R.id.recycler. It is used here and elsewhere without a null check.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);

    // Improve layout performance by indicating that its size will not
    // change in response to adapter changes
    recyclerView.setHasFixedSize(true);

    // Get the layout manager
    layoutManager = new LinearLayoutManager(this);

    // Set the layout manager for the list
    recyclerView.setLayoutManager(layoutManager);

    // Get the index of the current station
    if (appLabelIndex == -1)
    {
      appLabelIndex = StationNames.getDefaultIndex(this);
    }

    // True if track info is being shown or retrieved
    boolean trackInfoPending;

    // These keys must match the ones written in onSaveInstanceState exactly, including
    // "LastBad7Html".
    if (savedInstanceState != null)
    {
      // Restore the saved state
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoPending;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      // A lookup still running when the state was saved counts as pending. That makes the playlist
      // load below use a maximum age of 0.
      pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrack != null)
      {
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
      if (statusText != null)
      {
        // Restore the last track title that was displayed
        setTrackTitle(statusText);
      }

      refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      trackInfoPending = false;
    }

    Intent intent = getIntent();
    if (intent != null && savedInstanceState == null)
    {
      // -1 when the extra is absent, which keeps auto-play off.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

      intent.getBooleanExtra("fromNotification", false);
    }

    // Start out with autoplay disabled
    autoPlayPending = false;

    // While the playlist manager is already loading or expanding, its broadcast will deliver the
    // playlist, so nothing new is started here.
    if (!Radio205886_PlaylistManager.isLoading(this))
    {
      // See if this is an expandable or static playlist
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio205886_track_types, R.array.Radio205886_track_files);
  
      if (playlistExpandable)
      {
        // The refresh item is needed only for expandable playlists. The load below uses a maximum
        // age of 86400000 ms, which is 24 × 60 × 60 × 1000, one day. It uses 0 while track info is
        // shown or a lookup was pending.
        needRefreshAction = true;

        // Load the expanded playlist from the file it's stored in
        loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
      }
      else
      {
        // Create the static playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // A static playlist is built synchronously from the resource arrays, so the list can be
        // shown at once.
        expander.name = "Radio205886/radio_playlist_404187_432666_205886";
        Playlist.PlaylistExpander trackExpander = 
            expander.fromResources(this,
                                R.array.Radio205886_track_files,
                                R.array.Radio205886_track_titles,
                                R.array.Radio205886_track_descriptions,
                                R.array.Radio205886_track_types);
        trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        trackExpander.shuffleMode = getPlaylistShuffleMode();
        trackExpander.repeatMode = Playlist.RepeatMode.OFF;
        trackExpander.id = getClass().getName();
        playlist = trackExpander.build();

        // Refresh the track list
        refreshPlaylistView();
      
      } // static playlist
      
    }
    else
    {
      // The playlist service is in the process of loading/expanding the playlist

      if (savedInstanceState == null)
      {
        // See if this is an expandable or static playlist
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio205886_track_types, R.array.Radio205886_track_files);

      } // first time this activity has been accessed

      // The refresh indicator is shown only for an expansion in progress, not for a plain load.
      if (Radio205886_PlaylistManager.isExpanding(this))
      {
        startRefreshIndicator();
      }
    }

    // Let the hardware volume keys control the music stream
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Load the content ad
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    // Remember the display rotation
    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
    {
      lastRotation = display.getRotation();
    }

    // Runs last so the control views inflated above already exist. -1 takes the text color from
    // the theme.
    applyToolbarColors(-1);

  } // onCreate()

  @Override
  protected Dialog onCreateDialog(int id)
  {
    DialogInterface.OnClickListener okListener;
    DialogInterface.OnCancelListener cancelListener;

    // Dialog id 2 is the track info and id 3 the progress spinner. The same numbers are used with
    // showDialog and removeDialog throughout the class.
    switch (id)
    {
      case 2:
        // Create the information dialog and set its content view
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        // Both ways of closing clear showingTrackInfo, so the dialog is not reopened after a state
        // restore.
        okListener = new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            showingTrackInfo = false;
          }
        };
        cancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            showingTrackInfo = false;
          }
        };

        return new android.support.v7.app.AlertDialog.Builder(this)
                  .setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, okListener)
                  .setOnCancelListener(cancelListener)
                  .create();

      case 3:
        // Show a spinner while the track info is retrieved
        {
          ProgressDialog progressDialog = new ProgressDialog(this);
          progressDialog.setMessage(getString(R.string.getting_track_info));
          progressDialog.setIndeterminate(true);

          // Allow the user to press the back button to cancel the operation
          progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            @Override
            public final void onCancel(DialogInterface dialogInterface)
            {
              if (trackInfoTask != null)
              {
                // The task is cancelled and dialog 3 discarded. The next request then builds a
                // fresh spinner and starts a fresh task.
                trackInfoTask.cancel(true);
                trackInfoTask = null;
                pendingTrack = null;
                removeDialog(3);
              }
            }
          });
          return progressDialog;
        }

      default:
        return super.onCreateDialog(id);

    }

  } // onCreateDialog()

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Create the options menu at the upper-right of the page
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // Determine whether the share item can be shown
    if (shareOptionVisible)
    {
      MenuItem shareMenuItem = menu.findItem(R.id.share);

      if (shareMenuItem != null)
      {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareMenuItem != null)
        {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

          // Set the proper share icon    
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      } // share menu item is valid
    }
    else
    {
      // The share option is not visible, so remove it from the menu
      menu.removeItem(R.id.share);
    } // share option is not visible

    // needRefreshAction is set only for expandable playlists. Otherwise the refresh item is
    // removed and refreshMenuItem stays null.
    if (needRefreshAction)
    {
      // Remember it so we can start or stop it
      refreshMenuItem = menu.findItem(R.id.refresh);

      // Replays a refresh started before the menu existed. startRefreshIndicator then clears
      // refreshPending.
      if (refreshPending)
      {
        // The refresh was started before the menu existed
        startRefreshIndicator();
      }

    }
    else
    {
      refreshMenuItem = null;

      // Remove the refresh icon, since the playlist is not expandable
      menu.removeItem(R.id.refresh);

    } // show/hide refresh

    return super.onCreateOptionsMenu(inflater, menu, false);

  } // onCreateOptionsMenu()

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy()
  {
    // The lookup is cancelled with interruption allowed. pendingTrack is cleared in any case.
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrack = null;
    
    audioService = null;
    
    super.onDestroy();
    
  } // onDestroy()

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = true;
    
    switch (item.getItemId())
    {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
    
      case R.id.refresh:
        {
          // Save the index of the current list position
          savePlaylistState();

          expandPlaylist();

          getEventName();
          getActivityTitleForAnalytics();
        }
        break;
    
      // Repeat all tracks
      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        else
        {
          handled = false;
        }
        break;
    
      // Repeat off
      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        else
        {
          handled = false;
        }
        break;
    
      // Repeat one track
      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        else
        {
          handled = false;
        }
        break;
    
      case R.id.share:
      {
        String text = "";

        // Send an intent with the name of what we're listening to
        if ((audioService != null) && audioService.hasTrack())
        {
          // See if there is a track title. If so, use it. 
          String trackTitle = audioService.getNowPlayingText();

          // The no_track placeholder is never shared as a title.
          if ((trackTitle != null) && (trackTitle.length() > 0) && 
              !trackTitle.equals(getString(R.string.no_track)))
          {
            text = getString(R.string.listening_to, trackTitle);

          }

          // See if we have a stream URL
          AudioItem trackItem = audioService.getCurrentItem();

          if ((trackItem != null) && trackItem.hasShareableUri())
          {
            if (text.length() > 0)
            {
              // Add a space between the name of the song and the URL
              text += " ";
            }

            text += trackItem.uri;

          } // track item and url are valid

        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
        {
          text = buildNowPlayingText(playlist.getCurrentItem());
        }

        if (text.length() == 0)
        {
          // Use the name of the radio station instead
          text = getString(R.string.listening_to, StationNames.getName(this, appLabelIndex));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
        
      }
      break;

      // Shuffle mode off; the item is passed on to the base class as well
      case R.id.shuffle_mode_off:
        // handled stays false so the base class also receives the shuffle items.
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
    
      // Shuffle mode on; the item is passed on to the base class as well
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
    
      case R.id.stop:
        // Allow the user to stop the audio service
        if (audioService != null)
        {
          Intent stopIntent = new Intent(audioService.getStopAction(), 
                                         null, 
                                         this, 
                                         audioService.getClass());

          startService(stopIntent);
          
        } // service is available
        break;
    
      default:
        handled = false;
        break;
    
    } // switch (item.getItemId())
    
    return handled ? true : super.onOptionsItemSelected(item);
    
  } // onOptionsItemSelected()

  @Override
  protected void onPause()
  {
    super.onPause();

    // Save the playlist state
    savePlaylistState();

    // Cleared on every pause. onRetainCustomNonConfigurationInstance sets it again later when the
    // activity is being rebuilt.
    configChanging = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    switch (id)
    {
      // Each section shows only when its text is non-empty. An empty string hides heading, divider
      // and text together.
      case 2:
      {
        // Update the views with the last retrieved information
        if ((showingTrackInfo) && (trackInfoView != null))
        {
          // Update the title
          TextView trackInfoTitleText = (TextView)trackInfoView.findViewById(R.id.title_text);

          if (trackInfoTitleText != null)
          {
            String trackTitle = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle 
                                                                                            : getString(R.string.track_has_no_title);

            trackInfoTitleText.setText(trackTitle);
          }

          // Update the artist
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistDivider = trackInfoView.findViewById(R.id.artist_line);
          TextView trackInfoArtistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

          if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
          {
            if (artistHeading != null)
            {
              artistHeading.setVisibility(View.VISIBLE);
            }

            if (artistDivider != null)
            {
              artistDivider.setVisibility(View.VISIBLE);
            }

            if (trackInfoArtistText != null)
            {
              trackInfoArtistText.setText(trackInfoArtist);
              trackInfoArtistText.setVisibility(View.VISIBLE);
            }

          }
          else
          {
            // Hide the heading, line, and text for the artist
            if (artistHeading != null)
            {
              artistHeading.setVisibility(View.GONE);
            }

            if (artistDivider != null)
            {
              artistDivider.setVisibility(View.GONE);
            }

            if (trackInfoArtistText != null)
            {
              trackInfoArtistText.setVisibility(View.GONE);
            }

          } // no artist defined

          // Update the album title
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumDivider = trackInfoView.findViewById(R.id.album_line);
          TextView trackInfoAlbumText = (TextView)trackInfoView.findViewById(R.id.album_text);

          if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
          {
            if (albumHeading != null)
            {
              albumHeading.setVisibility(View.VISIBLE);
            }

            if (albumDivider != null)
            {
              albumDivider.setVisibility(View.VISIBLE);
            }

            if (trackInfoAlbumText != null)
            {
              trackInfoAlbumText.setText(trackInfoAlbum);
              trackInfoAlbumText.setVisibility(View.VISIBLE);
            }

          }
          else
          {
            // Hide the heading, line, and text for the album
            if (albumHeading != null)
            {
              albumHeading.setVisibility(View.GONE);
            }

            if (albumDivider != null)
            {
              albumDivider.setVisibility(View.GONE);
            }

            if (trackInfoAlbumText != null)
            {
              trackInfoAlbumText.setVisibility(View.GONE);
            }

          } // no album defined

          // Update the year
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearDivider = trackInfoView.findViewById(R.id.year_line);
          TextView trackInfoYearText = (TextView)trackInfoView.findViewById(R.id.year_text);

          if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
          {
            if (yearHeading != null)
            {
              yearHeading.setVisibility(View.VISIBLE);
            }

            if (yearDivider != null)
            {
              yearDivider.setVisibility(View.VISIBLE);
            }

            if (trackInfoYearText != null)
            {
              trackInfoYearText.setText(trackInfoYear);
              trackInfoYearText.setVisibility(View.VISIBLE);
            }

          }
          else
          {
            // Hide the heading, line, and text for the year
            if (yearHeading != null)
            {
              yearHeading.setVisibility(View.GONE);
            }

            if (yearDivider != null)
            {
              yearDivider.setVisibility(View.GONE);
            }

            if (trackInfoYearText != null)
            {
              trackInfoYearText.setVisibility(View.GONE);
            }

          } // no year defined

          // Update the shoutcast information
          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView trackInfoShoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

          if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
          {
            if (shoutcastHeading != null)
            {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }

            if (shoutcastDivider != null)
            {
              shoutcastDivider.setVisibility(View.VISIBLE);
            }

            if (trackInfoShoutcastText != null)
            {
              trackInfoShoutcastText.setText(trackInfoShoutcast);
              trackInfoShoutcastText.setVisibility(View.VISIBLE);
            }

          }
          else
          {
            // Hide the heading, line, and text
            if (shoutcastHeading != null)
            {
              shoutcastHeading.setVisibility(View.GONE);
            }

            if (shoutcastDivider != null)
            {
              shoutcastDivider.setVisibility(View.GONE);
            }

            if (trackInfoShoutcastText != null)
            {
              trackInfoShoutcastText.setVisibility(View.GONE);
            }

          } // no shoutcast info defined

          // Update the description
          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
          TextView trackInfoDescriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

          if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
          {
            if (descriptionHeading != null)
            {
              descriptionHeading.setVisibility(View.VISIBLE);
            }

            if (descriptionDivider != null)
            {
              descriptionDivider.setVisibility(View.VISIBLE);
            }

            if (trackInfoDescriptionText != null)
            {
              trackInfoDescriptionText.setText(trackInfoDescription);
              trackInfoDescriptionText.setVisibility(View.VISIBLE);

              // scroll the scroll view to the saved scroll position
              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

              if (scrollView != null)
              {
                // Posted so the scroll happens after the newly set text has been laid out.
                scrollView.post(new Runnable()
                {
                  @Override
                  public final void run()
                  {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }

          }
          else
          {
            // Hide the heading, line, and text
            if (descriptionHeading != null)
            {
              descriptionHeading.setVisibility(View.GONE);
            }

            if (descriptionDivider != null)
            {
              descriptionDivider.setVisibility(View.GONE);
            }

            if (trackInfoDescriptionText != null)
            {
              trackInfoDescriptionText.setVisibility(View.GONE);
            }

          } // no description defined
        }
      }
      break;

      case 3:
      {
        AudioItem track = pendingTrack; 

        if (track != null)
        {
          if (track.type.isLiveStream())
          {
            // See if we've already tried this HTML or not
            if (isNewBadHtml(track.uri))
            {
              pendingTrack = track;
              StreamInfoCallback callback = new StreamInfoCallback(this, track);

              StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
              trackInfoTask = streamInfoTask;
              String[] params = { track.uri };

              // Retrieve the stream information in the background
              streamInfoTask.execute(params);
            }
            else
            {
              showTrackInfo(track, StreamInfo.empty());
            }
          }
          else
          {
            // Create our result handler
            pendingTrack = track;
            TrackInfoCallback callback = new TrackInfoCallback(this, track);

            String trackUrl = track.uri;

            // See if the track is a local asset
            if (track.isAsset())
            {
                MetadataLoader infoTask = new MetadataLoader(callback);
                trackInfoTask = infoTask;

                // Open the asset file and read its metadata
                try
                {
                  String assetFolder = (playlist != null) ? playlist.folder : null;
                  // Example: folder "tracks" and URL "a.mp3" open asset "tracks/a.mp3". A null or
                  // empty folder opens "a.mp3".
                  String file = ((assetFolder == null) || "".equals(assetFolder)) ? trackUrl : assetFolder + "/" + trackUrl;
                  infoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(file) });

                } // could open the file
                catch (IOException exception)
                {

                  exception.printStackTrace();

                  // Task and pending track are cleared before posting, so saved state does not
                  // report a lookup in progress.
                  trackInfoTask = null;
                  pendingTrack = null;

                  // Show the info
                  if (handler != null)
                  {
                    // Posted so dialog 3 is closed after showDialog(3) has finished showing it.
                    handler.post(new TrackInfoErrorRunnable(this, track));
                  }
                } // open asset file failed
            }
            else
            {
              // Look up information about this remote file
              FileInfoTask infoTask = new FileInfoTask(callback);
              trackInfoTask = infoTask;

              String[] params = { trackUrl };
              infoTask.execute(params);

            } // track is remote
          } // not a live stream
        } // have a pending track
        else 
        {
          // Close the progress dialog
          if (handler != null)
          {
            // With no pending track, as after a restore with nothing left to fetch, the spinner is
            // closed the same way.
            handler.post(new ClearTrackInfoRunnable(this));
          }
        }
      }
      break;

      default:
        break;
    }

  } // onPrepareDialog()

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
    
  } // onPrepareOptionsMenu()

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      // An empty grantResults means the request was interrupted. It is treated the same as a
      // denial.
      case 1:
      {
        // If request is granted, set the ringtone for the item
        if ((grantResults.length > 0) && 
            (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
        }
      }
      break;

      case 2:
      {
        // If request is granted, set the notification sound for the item
        if ((grantResults.length > 0) && 
            (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
      }
      break;

      case 3:
      {
        // If request is granted, set the alarm sound for the item
        if ((grantResults.length > 0) && 
            (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
        }
      }
      break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;

    } // switch()

    // Clear these after we're done with their contents
    pendingPermissionCode = -1;
    pendingPosition       = -1;

  } // onRequestPermissionsResult()
  
  @Override
  protected void onRestart()
  {
    super.onRestart();
    
    // Only expandable playlists are refreshed on restart. EXPANDED expands again, and SAVED
    // reloads the file if it is under a day old.
    if (playlistExpandable)
    {
      AdManager.refresh();
  
      PlaylistStatus fileStatus = 
          Radio205886_PlaylistManager.getStatus(this);
  
      if (fileStatus == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
    
      }
      else if (fileStatus == PlaylistStatus.SAVED)
      {
        // Reload the saved playlist
        loadPlaylist(86400000);
      }
    }
    
  } // onRestart()

  /**
   * The task fields are cleared first and the dialog work is posted to handler.
   */
  final class TrackInfoCallback implements com.dorvavia.Disco.Radio.TrackInfoCallback
  {
    Radio205886 activity;
    AudioItem track;
    
    public TrackInfoCallback(Radio205886 activity, AudioItem track)
    {
      this.activity = activity;
      this.track = track;
    }

    @Override
    public void onTrackInfo(final TrackInfo value)
    {
      // Clear the task object because we're done with it
      activity.trackInfoTask = null;
      activity.pendingTrack = null;
      
      // Show the info
      if (handler != null)
      {
        handler.post(new Runnable()
        {
          @Override
          public void run()
          {
            // Close the progress dialog
            removeDialog(3);
            
            if (value != null)
            {
              // Empty tags fall back: the title to the playlist title, the other fields to "",
              // which hides their sections. A file has no Shoutcast text; the description is the
              // playlist's.
              trackInfoTitle = ((value.title != null) && (value.title.length() > 0)) ? value.title : track.title;
              trackInfoArtist = ((value.artist != null) && (value.artist.length() > 0)) ? value.artist : "";
              trackInfoAlbum = ((value.album != null) && (value.album.length() > 0)) ? value.album : "";
              trackInfoYear = ((value.year != null) && (value.year.length() > 0)) ? value.year : "";
              trackInfoShoutcast = "";
              trackInfoDescription = track.description;

            }
            else
            {
              // Null metadata keeps the playlist's own title and description.
              trackInfoTitle = track.title;
              trackInfoArtist = "";
              trackInfoAlbum = "";
              trackInfoYear = "";
              trackInfoShoutcast = "";
              trackInfoDescription = track.description;

            }

            trackInfoScrollY = 0;

            showingTrackInfo = true;

            showDialog(2);
          }
        });
      }
      
    } // onTrackInfo()

  } // TrackInfoCallback

  private final class StreamInfoCallback implements StreamInfoTask.ResultListener
  {
    Radio205886 activity;
    AudioItem track;
    
    public StreamInfoCallback(Radio205886 activity, AudioItem streamItem)
    {
      this.activity = activity;
      track = streamItem;
    }

    @Override
    public void onResult(final StreamInfo value)
    {
      // Show the retrieved stream information
      activity.showTrackInfo(track, value);
      
    } // onResult()

    @Override
    public void onError(String url, int errorCode)
    {
      // Only codes -3 and -1 keep the url in lastBadHtml; other errors are ignored.
      if ((errorCode == StreamInfoTask.ERROR_NO_SERVER) || (errorCode == StreamInfoTask.ERROR_NOT_STATS_PAGE))
      {
        activity.lastBadHtml = url;
      }

    } // onError()

  } // StreamInfoCallback

  @Override
  protected void onResume()
  {
    super.onResume();
    
  } // onResume()
    
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Remember that we're getting reconstructed
    configChanging = true;
    // Runs between onStop and onDestroy on a configuration change, after onPause has reset the
    // flag.
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);

    if (pendingTrack != null)
    {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);

    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is read from the live view only while the dialog is shown. Otherwise the
    // key is absent and onCreate restores 0.
    if (showingTrackInfo && (trackInfoView != null))
    {
      // Save the position of the scroll view
      View sv = trackInfoView.findViewById(R.id.scrollview);

      if (sv != null)
      {
        trackInfoScrollY = sv.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);

    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
    
  } // onSaveInstanceState()
  
  @Override
  protected void onStart()
  {
    super.onStart();
    
    playerType = PodcastPreferences.getPlayerType(this);
    
    // Bind to the audio playback service
    if (!serviceBound && !serviceBindRequested)
    {
      // Marked before binding, so a second onStart does not bind again while the first connection
      // is still pending.
      serviceBindRequested = true;
      
      // Create the intent that will be used to start the service and bind to it
      Intent startIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.START", 
                                      null, 
                                      this, 
                                      AudioService.class);

      startIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);

      // Now bind to the service
      bindService(startIntent, 
                  audioServiceConnection,
                  Context.BIND_AUTO_CREATE);

    }

    // Bind to the audio cache service, which the cache connection then syncs
    if (!cacheServiceBound)
    {
      bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }
    
    // Create the receiver for service broadcasts, if necessary
    if (audioServiceReceiver == null)
    {
      // Set up a listener for broadcasts sent by the audio service
      IntentFilter audioServiceFilter = new IntentFilter("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED");
      audioServiceFilter.addAction("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioServiceFilter.addAction("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED");
      audioServiceFilter.addAction("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED");
      audioServiceFilter.addAction("com.dorvavia.Disco.Radio.broadcast.ERROR");
      audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
      
      // Receivers are created once per start and released in onStop, so each broadcast reaches a
      // single instance.
      audioServiceReceiver = new AudioServiceReceiver();
      
      if (audioServiceReceiver != null)
      {
        broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
      }
      
    } // create audio service broadcast receiver
    
    
    // Create the receiver for set ringtone service broadcasts, if necessary
    if (setRingtoneReceiver == null)
    {
      // Set up a listener for broadcasts sent by the set ringtone service
      IntentFilter setRingtoneFilter = new IntentFilter("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET");
      setRingtoneFilter.addAction("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR");
      setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      
      setRingtoneReceiver = new SetRingtoneReceiver();
      
      if (setRingtoneReceiver != null)
      {
        broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
      }
      
    } // create set ringtone broadcast receiver

    
    // Create the receiver for playlist manager service broadcasts, if necessary
    if (playlistManagerReceiver == null)
    {
      // Set up a listener for broadcasts sent by the playlist manager
      IntentFilter playlistManagerFilter = new IntentFilter("com.dorvavia.Disco.Radio.Radio205886.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistManagerFilter.addAction("com.dorvavia.Disco.Radio.Radio205886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistManagerFilter.addAction("com.dorvavia.Disco.Radio.Radio205886.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistManagerFilter.addAction("com.dorvavia.Disco.Radio.Radio205886.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistManagerFilter.addAction("com.dorvavia.Disco.Radio.Radio205886.PlaylistManager.broadcast.ERROR");
      playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
      
      playlistManagerReceiver = new PlaylistManagerReceiver();
      
      if (playlistManagerReceiver != null)
      {
        broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
      }
      
    } // create playlist manager broadcast receiver

    // Covers a service that is already connected when the activity starts again.
    syncPlaybackUi();

  } // onStart()

  @Override
  protected void onStop()
  {
    super.onStop();

    // Saves only expandable lists, and not while a save is already running.
    if (playlistExpandable)
    {
      // If we're not in the process of saving the playlist, save it
      if (!Radio205886_PlaylistManager.isSaving(this))
      {
        savePlaylist();
      }
      
    } // can save this playlist
    
    // Terminate any running cache synchronization
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    
    // Unbind from the audio service
    if (serviceBound)
    {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBindRequested = false;
      
    } // service is bound

    // Unbind from the audio cache service
    if (cacheServiceBound)
    {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
    }

    // Deregister the receiver for audio service broadcasts
    if (audioServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    
    // Deregister the receiver for set ringtone service broadcasts
    if (setRingtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    
    // Deregister the receiver for playlist manager service broadcasts
    if (playlistManagerReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    
    // Stop blinking and the progress updates; onServiceConnected starts them again
    if (blinker != null)
    {
      blinker.stop();
    }
    if (timeCurrentView != null)
    {
      timeCurrentView.removeCallbacks(progressUpdater);
    }
    if (seekBar != null)
    {
      seekBar.removeCallbacks(progressUpdater);
    }
    
    // Nulling the cached views forces fresh lookups after a restart.
    trackTitleView = null;
    seekBar        = null;
    
    // Stop the refresh indicator
    stopRefreshIndicator();
    
  } // onStop()

  @Override
  protected void onToolbarSwatchReady(int iconColor, int textColor)
  {
    // An iconColor of -1 leaves the background untouched. A textColor of -1 makes
    // applyToolbarColors take the theme color.
    if (iconColor != -1)
    {
      // Save the toolbar color so it will survive redraw
      toolbarColor = iconColor;
      
      // Update the radio controls background color
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

      if (musicControls != null)
      {
         musicControls.setBackgroundColor(toolbarColor);
      }

    }
    
    applyToolbarColors(textColor);
    
  } // onToolbarSwatchReady()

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
   * The repeat mode is stored by enum name under REPEAT_MODE in the shared preferences file.
   * commit() writes synchronously. A null or empty message, as from the options menu, shows no
   * toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(repeatMode);
    }
    
    if (playlist != null)
    {
      playlist.repeatMode = repeatMode;
    }
    
    SharedPreferences preferences = getAudioPreferences();

    if (preferences != null)
    {
      // Save the new state so it remains in this state the next time
      // this or another player plays this playlist.
      SharedPreferences.Editor preferencesEditor = preferences.edit();

      if (preferencesEditor != null)
      {
        // Save the current repeat mode
        preferencesEditor.putString("REPEAT_MODE", repeatMode.name());

        // Save immediately
        preferencesEditor.commit();
      }
    }

    if ((message != null) && (message.length() > 0))
    {
      // Tell the user about the new mode
      showToast(message);
    }
    
  } // setRepeatMode()

  /**
   * Updates both the activity's playlist and the service's. The mode is stored by enum name under
   * PLAYLIST_MODE.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;
    }
    
    Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
    }
    
    SharedPreferences preferences = getAudioPreferences();

    if (preferences != null)
    {
      // Save the new state so it remains in this state the next time
      // this or another player plays this playlist.
      SharedPreferences.Editor preferencesEditor = preferences.edit();

      if (preferencesEditor != null)
      {
        // Save the current shuffle mode
        preferencesEditor.putString("PLAYLIST_MODE", shuffleMode.name());

        // Save immediately
        preferencesEditor.commit();
      }
    }

    // Tell the user about the new mode
    if ((message != null) && (message.length() > 0))
    {
      showToast(message);
    }
    
  } // setShuffleMode()
  
  private void setTimeText(String text)
  {
    if (timeCurrentView == null)
    {
      timeCurrentView = (TextView)this.findViewById(R.id.time_current);
    }
    
    if (timeCurrentView != null)
    {
      timeCurrentView.setText(text);
    }
    
  } // setTimeText()

  /**
   * Used when an asset cannot be opened. It shows only the playlist title and clears the other
   * fields.
   */
  protected static class TrackInfoErrorRunnable implements Runnable
  {
    private AudioItem track;
    private Radio205886 activity;

    TrackInfoErrorRunnable(Radio205886 activity, AudioItem track)
    {
      this.activity = activity;
      this.track = track;
    }

    @Override
    public void run()
    {
      // Close the progress dialog and show what we know about the track
      activity.removeDialog(3);

      activity.trackInfoTitle = track.title;
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoDescription = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoScrollY = 0;

      activity.showingTrackInfo = true;

      activity.showDialog(2);
    }

  } // TrackInfoErrorRunnable

  static protected class ClearTrackInfoRunnable implements Runnable
  {
    private Radio205886 activity;

    ClearTrackInfoRunnable(Radio205886 activity)
    {
      this.activity = activity;
    }

    @Override
    public void run()
    {
      // Close the progress dialog
      activity.removeDialog(3);
    }

  } // ClearTrackInfoRunnable

  /**
   * doInBackground reads activity fields off the main thread and checks isCancelled on every item.
   * onStop cancels the task.
   */
  final class CacheSyncTask extends AsyncTask<Void,Void,Boolean>
  {
    Radio205886 activity;
    
    @Override
    protected final Boolean doInBackground(Void... params)
    {
      Playlist playlist = activity.playlist;
      AudioService audioService = activity.audioService;
      boolean updateNeeded = false;
      
      if ((playlist != null) && (activity.audioCacheService != null))
      {
        // See if we are connected to wifi and/or the internet
        boolean networkAvailable = NetworkState.isDownloadAllowed();
        
        // See if the audio service is available
        if (audioService != null)
        {
          boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          
          // When the service is on another playlist, currentItem comes from AudioItem.empty().
          // samePlaylist also gates every use of isTrack.
          AudioItem currentItem = (samePlaylist ? audioService.getCurrentItem() : AudioItem.empty()); 
          
          int trackCount = playlist.size();
          
          // Stop if the task has been cancelled, as the playlist may be
          // modified while we are working with it.
          for (int i = 0; (i < trackCount) && !isCancelled(); i++)
          {
            AudioItem item = playlist.getItem(i);
          
            if (item != null)
            {
              // Get the URI for the current item
              String uri = item.uri;
              
              boolean isTrack = item.isSameAs(currentItem); 
                
              // See if this item is in the cache
              if (activity.audioCacheService.contains(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                
                // keepOffline is kept only while the cached file exists. Otherwise the flag is
                // cleared.
                if (cacheItem.cached)
                {
                  if (!activity.isCachedFilePresent(cacheItem.fileName))
                  {
                    // The file is not available - update its state
                    activity.audioCacheService.setItemFlag(uri, false);
                    
                    updateNeeded = true;
                    
                  } // file is not available
                    
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // A downloaded item becomes keepOffline when its file is present, and is reset
                  // to NONE otherwise. Both count as an update.
                  if (activity.isCachedFilePresent(cacheItem.fileName))
                  {
                    // The cached file exists, so keep it offline
                    activity.audioCacheService.setItemFlag(uri, true);
                    
                  }
                  else
                  {
                    // The file is not available - update its state
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                    
                  } // file is not available
                  
                  updateNeeded = true;
                    
                } // should have been downloaded
      
                CacheItem.CacheState state = cacheItem.state;

                // Queued items are enqueued again whenever any network is available. PLAYING or
                // STREAMING marks on items other than the current one become STOPPED.
                if (networkAvailable && 
                    (state == CacheItem.CacheState.QUEUED))
                {
                  if (item.isDownloadable() && !item.type.isLiveStream())
                  {
                    // Queue the track for download
                    activity.audioCacheService.enqueueDownload(item.uri);
                  }
                }
                else if (((state == CacheItem.CacheState.PLAYING) || 
                          (state == CacheItem.CacheState.STREAMING)) &&
                         (!samePlaylist || !isTrack))
                {
                  // Only change the item if it's not the current item
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  updateNeeded = true;
                }

              } // item is in the cache
              
              if (samePlaylist && isTrack)
              {
                // Set the cache state to match the player
                CacheItem.CacheState state;
                
                // The current item's cache state mirrors the player: streaming, playing or paused.
                // Any other player state leaves it untouched through continue.
                if (audioService.isPlaying())
                {
                  if (audioService.isStreaming())
                  {
                    state = CacheItem.CacheState.STREAMING;
                  }
                  else
                  {
                    state = CacheItem.CacheState.PLAYING;
                  }
                }
                else if (audioService.isPaused())
                {
                  state = CacheItem.CacheState.PAUSED;
                }
                else
                {
                  continue;
                }

                activity.audioCacheService.setItemStatus(uri, state);
                updateNeeded = true;
                
              } // playing it
                
            } // item not null
            
          } // for each index
          
        } // audio service is available
        else
        {
          // The audio service is not active - just make sure our cache
          // information is correct
          int trackCount = playlist.size();
          
          for (int i = 0; (i < trackCount) && !isCancelled(); i++)
          {
            AudioItem item = playlist.getItem(i);
          
            if (item != null)
            {
              String uri = item.uri;
              
              // See if this item is in the cache
              if (activity.audioCacheService.contains(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                
                if (cacheItem.cached)
                {
                  if (!activity.isCachedFilePresent(cacheItem.fileName))
                  {
                    // The file is not available - update its state
                    activity.audioCacheService.setItemFlag(uri, false);
                    
                    updateNeeded = true;
                  
                  } // file is not available
                   
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (activity.isCachedFilePresent(cacheItem.fileName))
                  {
                    // The cached file exists, so keep it offline
                    activity.audioCacheService.setItemFlag(uri, true);
                    
                  }
                  else
                  {
                    // The file is not available - update its state
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                    
                  } // file is not available

                  updateNeeded = true;
                   
                } // should have been downloaded

              }
              
            } // item is valid
            
          } // for each item in the playlist
          
        } // audio service is inactive
        
      } // valid playlist and cache service
      
      return new Boolean(updateNeeded);
      
    } // doInBackground()

    @Override
    protected final void onCancelled()
    {
      
    } // onCancelled()

    @Override
    protected final void onPostExecute(Boolean updateNeeded)
    {
      // Results from a cancelled task are dropped.
      if (!isCancelled() && updateNeeded)
      {
        // Update the UI in case the cache status has changed on any items
        if (activity.recyclerView != null)
        {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          } // have adapter
          
        } // have recycler view
        
      } // update required

    } // onPostExecute()

  } // CacheSyncTask class
  
  /**
   * Refreshes the seek bar and time every 1000 ms. It stops rescheduling itself once the service
   * reports it is no longer playing.
   */
  private class ProgressUpdater implements Runnable 
  {
    @Override
    public void run() 
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int currentPosition = audioService.getCurrentPosition(); 
          
          if (currentPosition != -1)
          {
            seekBar.setProgress(currentPosition);
            setTimeText(TimeFormatter.format(currentPosition));
          
          }
          else
          {
            seekBar.setProgress(currentPosition);
            setTimeText("0:00");
          
          }
          
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000);
          }
  
        }
        else
        {
          int currentPosition = audioService.getCurrentPosition(); 
          
          if (currentPosition != -1)
          {
            setTimeText(TimeFormatter.format(currentPosition));
          
          }
          else
          {
            setTimeText("0:00");
          
          }
          
          if (audioService.isPlaying())
          {
            timeCurrentView.postDelayed(progressUpdater, 1000);
          }
          
        }
        
      } // audio service is bound
      
    } // run()

  } // ProgressUpdater class
  
  private Runnable progressUpdater = new ProgressUpdater();
  
} // Radio205886 class
