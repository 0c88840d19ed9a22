/*
 * Drives a radio screen that shows a playlist in a RecyclerView and controls playback through a
 * bound AudioService, with a bound AudioCacheService tracking per-track cache state. onStart binds
 * both services and registers local broadcast receivers, and onStop undoes each step. State
 * changes from the services come back through those receivers and the service connections into the
 * play, pause, title, time and seek controls. The playlist is either built at once from array
 * resources or, when expandable, loaded or expanded by Radio85888_PlaylistManager. That manager
 * returns its result through a static handoff plus a broadcast, after which the playlist field is
 * replaced, synced with the service and rebound to the adapter. Track-info dialogs, ringtone
 * permission requests and context-menu actions each hold pending fields that later callbacks read
 * back.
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
 * The activity passes itself to the list adapter it creates in setupList, both as the item-click
 * listener and as the context-menu listener, and also serves as the click listener for its own
 * transport buttons.
 */
public class Radio85888 extends AndromoActivity
                                implements View.OnClickListener,
         AudioListAdapter.ItemClickListener,
         AudioListAdapter.ContextMenuListener {
   private static boolean enabled = true;
   /**
    * Shared by every instance; isParentReachable asks it whether the parent screen named
    * "material" can be reached.
    */
   private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();

   /**
    * Lower-cases the fixed name and appends "_event", so the value is always "radio_event".
    */
   private static String getEventName()
   {
      // current activity type
      String filename = "Radio";
      String versionhash = filename.toLowerCase();
      String eventname = versionhash + "_event";
      return eventname;
   }

   /**
    * The playlist manager gets this name for loading, saving and expanding, and createLoadIntent
    * gets it in the download-and-play path, so all of them read and write the same file.
    */
   private static final String PLAYLIST_FILE = "Radio85888_playlist.json";
   /**
    * Handed to the cache service as its current file each time the cache connection is made.
    */
   private static final String CACHE_FILE    = "audio_cache.dat";
   /**
    * Preference file for the PLAYLIST_MODE and REPEAT_MODE keys read by getPlaylistMode. The list
    * index and player state go instead to the activity-private file from getPreferences.
    */
   private static final String PREFS_NAME    = "com.dorvavia.Disco.Radio.AudioActivity";
   // Permission request codes
   private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
   /**
    * Codes 1 to 3 double as the stored pending permission type and choose the RingtoneManager
    * sound type, both in requestRingtonePermission and in onRequestPermissionsResult.
    */
   private static final int PERMISSIONS_REQUEST_NOTIFICATION = 2;
   private static final int PERMISSIONS_REQUEST_ALARM = 3;
   /**
    * Identifies only the return from the system write-settings screen in onActivityResult.
    */
   private static final int WRITE_SETTINGS_REQUEST = 50;
   // Dialog ids
   private static final int DIALOG_TRACK_INFO = 2;
   /**
    * Managed dialog ids used with showDialog and removeDialog. The progress dialog is removed
    * after each use so that the next showDialog rebuilds it and onPrepareDialog starts a fresh
    * lookup.
    */
   private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
   // Request parameters
   private int pendingPermissionType = -1;
   /**
    * A value of -1 in both fields means no request is pending. Each path that finishes or abandons
    * a permission request resets both fields to -1.
    */
   private int pendingPermissionChoice = -1;
   // Player type - determines where audio is played back in our services
   private PlayerType playerType = PlayerType.STREAM;

   //region Member variables
   int accentColor = -1;
   /**
    * Reused by showToast, so a new message replaces the text of the one on screen instead of
    * queueing another toast.
    */
   private Toast toast = null;
   /**
    * Color applied by applyTheme to the play, pause and stop icons and to the title and time text.
    * It is replaced whenever applyTheme is given a color or resolves one from the toolbar theme.
    */
   private int     toolbarColorOverride = 0xDFFFFFFF;
   /**
    * Derived in applyTheme from the toolbar theme's accent, falling back to toolbarColorOverride.
    */
   private int     secondaryColor       = 0xDFFFFFFF;
   private int     swatchColor;

   /**
    * The playlist shown in the list. It is replaced when the manager broadcasts a loaded or
    * expanded playlist. On connect it is swapped for the service's own instance when both describe
    * the same playlist.
    */
   private Playlist playlist;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   // For playback
   private AudioService audioService;                  // The service responsible for playback
   private boolean serviceStarting = false;            // True if we're starting the audio service
   private boolean serviceBound = false;               // True if we're bound to the audio service
   private boolean playOnConnect;                      // Play a song when we connect to the service?
   /**
    * -1 means nothing to play. Whichever of onServiceConnected or setupList first runs with both a
    * playlist and a service consumes the value and resets it.
    */
   private int autoPlayTrack = -1;     // auto-play track index (from Intent)
   private boolean cacheBound;                         // True if we're bound to the audio cache service
   private AudioCacheService audioCacheService;        // The audio cache service
   private CacheSession cacheTask;
   /**
    * Replaced each time setupList or the cache connection starts a sync. onStop cancels only the
    * most recent task.
    */
   private CacheSyncTask cacheSyncTask;                // CacheSyncTask reference
   private ImageButton playButton;                     // Often used buttons
   private ImageButton pauseButton;
   private ImageButton stopButton;
   private TextView timeCurrentView;
   private TextView trackTitleView;
   /**
    * The last text given to setTitleText. It is saved across recreation and compared against the
    * no-track string to decide whether a stopped player clears the title.
    */
   private String statusText;
   private SeekBar   seekBar;
   /**
    * Default display rotation read at the end of onCreate; it stays -1 if no display is returned.
    */
   private int rotation = -1;

   // Broadcast receivers to receive messages from the AudioService and the SetRingtoneService
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private LocalBroadcastManager localBroadcastManager;
   private PlaylistManagerReceiver playlistManagerReceiver;

   // for track information
   int trackInfoScrollY;
   private View trackInfoView;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   AudioItem pendingItem;
   TrackInfoTask pendingTask;
   /**
    * Address of the last stream recorded by a failing stream-info request with one of two error
    * codes. isNewHtml compares against it, and it is saved under the "LastBad7Html" key.
    */
   volatile String lastHtml;
   /**
    * True while the track-info dialog is up; OK or cancel clears it. It is saved so that a
    * recreated activity reloads the playlist with no age allowance.
    */
   boolean showingTrackInfo;
   /**
    * Set in onCreate from Playlist.isExpandable. It gates saving in onStop and reloading in
    * onRestart.
    */
   private boolean playlistExpandable;

   // menu options
   private boolean ringtoneAllowed = false;
   private boolean notificationAllowed = false;
   private boolean alarmAllowed = false;
   /**
    * With these initial values, the context menu offers only track info and share.
    */
   private boolean shareAllowed = true;
   private boolean shareMenuShown = true;
   /**
    * Toggled on each blinker tick to alternate the time view's visibility.
    */
   private boolean blinkVisible = false;
   private final Handler handler = new Handler();
   /**
    * Set when showRefreshAction runs before the refresh menu item exists, so that
    * onCreateOptionsMenu can expand the action once the item is found. It is also saved across
    * recreation.
    */
   private boolean progressRunning;
   /**
    * Decides whether onCreateOptionsMenu keeps or removes the refresh item.
    */
   private boolean refreshNeeded;
   private boolean retainingConfig;
   /**
    * Null whenever the refresh item was removed or the menu is not built yet. The show and hide
    * helpers then only update progressRunning.
    */
   private MenuItem refreshMenuItem;

   // blink timer that blinks the time view when paused
   private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
   {
      @Override
      public void run()
      {
         // Each tick applies the current flag and then flips it, so successive ticks alternate
         // between visible and invisible. stopBlinking forces VISIBLE again afterwards.
         if ( timeCurrentView != null )
         {
            if ( blinkVisible )
               timeCurrentView.setVisibility(View.VISIBLE);
            else
               timeCurrentView.setVisibility(View.INVISIBLE);
            blinkVisible = ! blinkVisible;
         }
      }
   });

   // updates the seek bar and time display once a second while playing
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public void run()
      {
         // Reschedules itself one second later only while the service reports playing, so the loop
         // stops by itself on pause or stop. onStop also removes pending runs from both views that
         // may have posted it.
         if ( audioService != null )
         {
            if ( seekBar != null )
            {
               int position = audioService.getCurrentPosition();
               // The service reports -1 when it has no position; the time view then shows 0:00.
               if ( position != -1 )
               {
                  seekBar.setProgress(position);
                  setTimeText(TimeFormatter.format(position));
               }
               else
               {
                  seekBar.setProgress(position);
                  setTimeText("0:00");
               }
               if ( audioService.isPlaying() )
                  seekBar.postDelayed(Radio85888.this.progressUpdater, 1000L);
               // Returning here keeps the seek-bar branch and the time-only branch from both
               // running on one tick.
               return;
            }
            // Without a seek bar, the time view alone is updated and is the view that posts the
            // next run.
            int position = audioService.getCurrentPosition();
            if ( position != -1 )
               setTimeText(TimeFormatter.format(position));
            else
               setTimeText("0:00");
            if ( audioService.isPlaying() )
               timeCurrentView.postDelayed(Radio85888.this.progressUpdater, 1000L);
         }
      }
   };
   //endregion

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      // Each key written here is read back by onCreate, so the key strings on both sides must stay
      // identical.
      super.onSaveInstanceState(outState);
      // A track-info request still in flight is saved so that onCreate can mark it as pending and
      // the progress dialog can restart it.
      if (pendingItem != null)
         outState.putParcelable("GettingTrackInfo", pendingItem);
      outState.putString("LastBad7Html", lastHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is captured only while the info dialog is open and its view exists.
      // Otherwise no key is written, and onCreate falls back to 0.
      if ( showingTrackInfo && trackInfoView != null )
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if ( scrollView != null )
         {
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
      // Saved so that a refresh spinner that could not be shown yet is expanded once the recreated
      // menu finds its item.
      outState.putBoolean("StartProgressWhenActionReady", progressRunning);
      outState.putBoolean("NeedRefreshAction", refreshNeeded);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   /**
    * True only for a non-null address that differs from lastHtml. For example, with lastHtml "a",
    * the address "b" gives true, while "a" or null gives false. It never writes lastHtml itself.
    */
   private boolean isNewHtml(String html)
   {
      if ( html != null && ! html.equals(lastHtml) )
      {
         return true;
      }
      return false;
   }

   /**
    * Reached from the stream-info task's result callback, or directly with the empty info for a
    * repeated address. The pending fields are cleared at once, and the dialog work is posted to
    * the activity's handler.
    */
   private void scheduleTrackInfo(final AudioItem item, final StreamInfo info)
   {
      pendingTask = null;
      pendingItem = null;
      if ( handler != null )
      {
         handler.post(new Runnable()
         {
            public void run()
            {
               // The progress dialog is removed before the info dialog is shown, so the two are
               // never up together.
               removeDialog(DIALOG_TRACK_INFO_PROGRESS);
               // This is a reference comparison: only the very instance returned by
               // StreamInfo.empty() counts as no data.
               if ( info != null && info != StreamInfo.empty() )
               {
                  String newline = System.getProperty("line.separator");
                  // For example, item "Jazz FM" with song "Blue" gives "Jazz FM", two line
                  // separators, then "Blue". An empty song title gives "Jazz FM" alone.
                  trackInfoTitle = (info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title);
                  // A non-zero status selects the online text. Each statistic line ends in a line
                  // separator except the final bitrate line.
                  String sc = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
                  sc += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline;
                  sc += getString(R.string.metadata_peak_listeners, info.peakListeners ) + newline;
                  sc += getString(R.string.metadata_max_listeners, info.maxListeners ) + newline;
                  sc += getString(R.string.metadata_bitrate, info.bitrate);
                  trackInfoShoutcast = sc;
               }
               else
               {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               }
               // Stream info carries no artist, album or year. Empty fields make onPrepareDialog
               // hide those sections.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               // The scroll position is reset so that a freshly fetched dialog opens at the top.
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);
               isNewHtml(item.uri);
            }
         });
      }
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      // Find the AdView as defined in the audio_main.xml layout
      AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   /**
    * Cancels any running track-info task, allowing interruption. Unbinding is left to onStop,
    * which the lifecycle runs before onDestroy.
    */
   @Override
   protected void onDestroy()
   {
      // Stop any background stuff
      if ( pendingTask != null )
      {
         pendingTask.cancel(true);
         pendingTask = null;
      }
      pendingItem = null;
      audioService = null;
      super.onDestroy();
   }

   /**
    * Binds both services, registers three local receivers, then refreshes the controls. The null
    * checks on each receiver field prevent double registration, because onStop nulls a field only
    * after unregistering it.
    */
   @Override
   protected void onStart()
   {
      super.onStart();
      // The player type is read from preferences on every start, not just at creation.
      playerType = PodcastPreferences.getPlayerType(this);
      // Bind to the audio service so we can query its state
      if ( ! serviceBound && ! serviceStarting )
      {
         serviceStarting = true;
         Intent intent = new Intent("com.dorvavia.Disco.Radio.audio.action.START", null, this, AudioService.class);
         // The player type extra is 3, the same value assigned to audioService.playerType
         // everywhere in this class.
         intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
         // BIND_AUTO_CREATE starts the service if it is not running. The result arrives later in
         // audioServiceConnection.
         bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
      // Bind to the audio cache service
      if ( ! cacheBound )
         bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
      // localBroadcastManager is set in onCreate, which always runs before the first onStart.
      if ( audioServiceReceiver == null )
      {
         IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED");
         filter.addAction("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED");
         filter.addAction("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED");
         filter.addAction("com.dorvavia.Disco.Radio.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if ( audioServiceReceiver != null )
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
      if ( setRingtoneReceiver == null )
      {
         IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if ( setRingtoneReceiver != null )
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
      if ( playlistManagerReceiver == null )
      {
         IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.Radio85888.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.dorvavia.Disco.Radio.Radio85888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.dorvavia.Disco.Radio.Radio85888.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.dorvavia.Disco.Radio.Radio85888.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.dorvavia.Disco.Radio.Radio85888.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if ( playlistManagerReceiver != null )
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
      // On a first start audioService is still null, so this does nothing until onServiceConnected
      // calls it again.
      updatePlaybackControls();
   }

   @Override
   protected void onStop()
   {
      super.onStop();
      // Save the playlist in case the user expanded or sorted it
      if ( playlistExpandable && ! Radio85888_PlaylistManager.isSavingOrExpanding(this) )
         savePlaylist();
      // stop background worker tasks (e.g. cache sync)
      if ( cacheSyncTask != null )
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }
      // Unbind from the audio service if we're bound to it
      if ( serviceBound )
      {
         unbindService(audioServiceConnection);
         serviceBound = false;
         // serviceStarting is cleared with serviceBound so that the next onStart binds again.
         serviceStarting = false;
      }
      // Unbind from the audio cache service if we're bound to it
      if ( cacheBound )
      {
         unbindService(cacheServiceConnection);
         cacheBound = false;
      }
      if ( audioServiceReceiver != null )
      {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if ( setRingtoneReceiver != null )
      {
         localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }
      if ( playlistManagerReceiver != null )
      {
         localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }
      // Either view may have posted progressUpdater, depending on whether a seek bar was found, so
      // both are cleared.
      if ( timeCurrentView != null )
         timeCurrentView.removeCallbacks(progressUpdater);
      if ( seekBar != null )
         seekBar.removeCallbacks(progressUpdater);
      stopBlinking();
      // Nulling the cached views makes the next lookups call findViewById again. A null
      // trackTitleView also lets updatePlaybackControls reset the title from the service.
      trackTitleView = null;
      seekBar = null;
      hideRefreshAction();
   }

   /**
    * The request is stored first because both the rationale dialog and the system permission
    * result come back asynchronously and read the pending fields rather than these arguments.
    */
   private void requestRingtonePermission(int requestCode, int choice)
   {
      pendingPermissionType = requestCode;
      pendingPermissionChoice = choice;
      // Checks write access to external storage. When it is already granted, the sound is set at
      // once and both pending fields are reset.
      if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED )
      {
         if ( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) )
         {
            // display the rationale and trigger permission request
            showPermissionDialog(getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener()
               {
                  public void onClick(DialogInterface dialog, int which)
                  {
                     switch (which)
                     {
                        case DialogInterface.BUTTON_POSITIVE:
                           // Reuses the stored type as the request code, so
                           // onRequestPermissionsResult can map it back to a sound type.
                           ActivityCompat.requestPermissions(Radio85888.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                           break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                           pendingPermissionType = -1; // just quit
                           pendingPermissionChoice = -1;
                           break;
                     }
                  }
               },
               new DialogInterface.OnCancelListener()
               {
                  public void onCancel(DialogInterface dialog)
                  {
                     pendingPermissionType = -1; // just quit
                     pendingPermissionChoice = -1;
                  }
               }
            );
         }
         else
            // just trigger permission right now
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      }
      else // Successfully got the permission right away
      {
         // Code 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM. Any other
         // code sets nothing but still clears the pending fields.
         switch (requestCode)
         {
            case PERMISSIONS_REQUEST_RINGTONE:
               setAsSound(choice, RingtoneManager.TYPE_RINGTONE);
               break;
            case PERMISSIONS_REQUEST_NOTIFICATION:
               setAsSound(choice, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case PERMISSIONS_REQUEST_ALARM:
               setAsSound(choice, RingtoneManager.TYPE_ALARM);
               break;
         }
         pendingPermissionType = -1;
         pendingPermissionChoice = -1;
      }
   }

   /**
    * Before API 23 (M), the write-settings permission is granted at install, so the check reports
    * true.
    */
   private boolean canWriteSettings()
   {
      // check if we have WRITE_SETTINGS permission:
      if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
         return Settings.System.canWrite(this);
      return true;
   }

   /**
    * Always shows the rationale first. The positive button opens the system write-settings screen,
    * and the request resumes in onActivityResult under WRITE_SETTINGS_REQUEST.
    */
   private void requestWriteSettingsPermission(final int requestCode, final int choice)
   {
      pendingPermissionType = requestCode;
      pendingPermissionChoice = choice;
      // display the rationale and trigger permission request
      showPermissionDialog(getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener()
         {
            public void onClick(DialogInterface dialog, int which)
            {
               switch (which)
               {
                  case DialogInterface.BUTTON_POSITIVE: // for system settings we send a settings intent:
                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     // The package URI makes the settings screen open on the entry for the named
                     // package.
                     intent.setData(Uri.parse("package:com.dorvavia.Disco.Radio"));
                     startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                     break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                     pendingPermissionType = -1; // just quit
                     pendingPermissionChoice = -1;
                     break;
               }
            }
         },
         new DialogInterface.OnCancelListener()
         {
            public void onCancel(DialogInterface dialog)
            {
               pendingPermissionType = -1; // just quit
               pendingPermissionChoice = -1;
            }
         }
      );
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // On return from the settings screen, a now-granted write permission sends the stored
      // request on to the storage-permission step; otherwise the request is dropped. super runs
      // for every request code.
      if ( requestCode == WRITE_SETTINGS_REQUEST )
      {
         if ( canWriteSettings() )
         {
            if (pendingPermissionType != -1 && pendingPermissionChoice != -1)
               requestRingtonePermission(pendingPermissionType, pendingPermissionChoice);
         }
         else
         {
            pendingPermissionType = -1;
            pendingPermissionChoice = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * An empty grantResults array, which the platform delivers when the request is interrupted, is
    * treated like a denial and sets nothing.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
   {
      switch (requestCode)
      {
         case PERMISSIONS_REQUEST_RINGTONE:
            {
            if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
               setAsSound(pendingPermissionChoice, RingtoneManager.TYPE_RINGTONE); // now we can do it!
            }
            break;
         case PERMISSIONS_REQUEST_NOTIFICATION:
            {
            if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
               setAsSound(pendingPermissionChoice, RingtoneManager.TYPE_NOTIFICATION); // now we can do it!
            }
            break;
         case PERMISSIONS_REQUEST_ALARM:
             {
             if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                 setAsSound(pendingPermissionChoice, RingtoneManager.TYPE_ALARM); // now we can do it!
             }
            break;
         default:
         {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
         }
      }
      // Both fields are reset for every code, including those passed to super.
      pendingPermissionType = -1;
      pendingPermissionChoice = -1;
   }

   /**
    * One click listener serves both buttons and tells them apart by the which argument. The cancel
    * listener covers back presses and touches outside the dialog.
    */
   private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
   {
      new AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, onClickListener)
         .setNegativeButton(android.R.string.cancel, onClickListener)
         .setOnCancelListener(onCancelListener)
         .create()
         .show();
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

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected void onPause()
   {
      super.onPause();
      // Stores the list scroll position and playback state on every pause, so that setupList can
      // restore the scroll after a restart.
      savePlaybackState();
      retainingConfig = false;
   }

   //region Music controls
   private void updatePlayPauseButtons(boolean showPause)
   {
      // Only show the pause button if our playlist is the one being played
      boolean playing = showPause;
      // showPause counts only when isPlaybackActive, so while the service plays some other
      // playlist this screen shows play. Exactly one of the two buttons is visible, and GONE lets
      // the other take its place in the layout.
      if ( playing )
         playing = isPlaybackActive();

      if ( playButton == null )
         playButton = (ImageButton) findViewById(R.id.play);
      if ( playButton != null )
      {
         if (playing)
            playButton.setVisibility(View.GONE);
         else
            playButton.setVisibility(View.VISIBLE);
      }

      if ( pauseButton == null )
         pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null)
      {
         if (playing)
            pauseButton.setVisibility(View.VISIBLE);
         else
            pauseButton.setVisibility(View.GONE);
      }
   }

   /**
    * -1 means resolve the color from the toolbar theme. If no toolbar theme attribute resolves,
    * toolbarColorOverride keeps its previous value, which at first is the field's initial value.
    */
   private void applyTheme(int color)
   {
      // If no color was specified, fetch it from the toolbar theme
      if ( color == -1 )
      {
         int toolbarThemeResId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
         if ( toolbarThemeResId != 0 )
         {
            color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            this.toolbarColorOverride = color;
         }
      }
      else
      {
         this.toolbarColorOverride = color;
      }
      // calculate the secondary tint color
      secondaryColor = toolbarColorOverride;
      int toolbarThemeResId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
      if ( toolbarThemeResId != 0 )
      {
         secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), toolbarColorOverride);
      }
      // tint the controls
      ImageView imageView = (ImageView) findViewById(R.id.play);
      if ( imageView != null )
         imageView.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
      imageView = (ImageView) findViewById(R.id.pause);
      if ( imageView != null )
         imageView.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
      TextView labelView = (TextView) findViewById(R.id.track_title);
      if ( labelView != null )
         labelView.setTextColor(toolbarColorOverride);
      labelView = (TextView) findViewById(R.id.time_current);
      if ( labelView != null )
         labelView.setTextColor(toolbarColorOverride);

      imageView = (ImageView) findViewById(R.id.stop);
      if ( imageView != null )
         imageView.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);

   }

   /**
    * True only when the service is bound, a playlist is loaded, and the service is playing that
    * same playlist. The receivers and controls use it to ignore playback belonging to other
    * screens.
    */
   private boolean isPlaybackActive()
   {
      if ( audioService != null &&
           playlist != null &&
           playlist.isSamePlaylist(audioService.getPlaylist()) )
         return true;
      return false;
   }


   @Override
   public void onClick(View v)
   {
      if (v != null)
      {
         int viewId = v.getId();
         if (viewId == R.id.play )
         {
            // The playlist is handed to the service before the play intent, so that the track
            // index names an entry of this list. With no playlist the index falls back to 0.
            if (audioService != null)
            {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
               intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", trackIndex);
               intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
               startService(intent);
               getEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if ( viewId == R.id.pause )
         {
            if (audioService != null)
               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
         }
         else if ( viewId == R.id.stop )
         {
            if (audioService != null)
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
         }
         else if ( viewId == R.id.prev )
         {
            // While the service plays this playlist, the service moves. Otherwise only the local
            // current index moves and the list is redrawn, and nothing starts playing.
            if (isPlaybackActive())
               startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            else if (playlist != null)
            {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
         else if ( viewId == R.id.next )
         {
            if (isPlaybackActive())
               startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            else if (playlist != null)
            {
               playlist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
         else if (viewId == R.id.indicator_shuffle)
         {
            // SEQUENTIAL switches to SHUFFLE; any other mode switches back to SEQUENTIAL. Each
            // switch shows a toast.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
         else if ( viewId == R.id.indicator_repeat )
         {
            // cycle the possibilities
            Playlist.RepeatMode mode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist the mode
            // is read as OFF, so the first tap selects ONE_TRACK.
            switch (mode)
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
         }
      }
   }


   //region UI helpers
   private void setTitleText(String s)
   {
      // The text is stored even when the view is missing, so that it survives in saved state.
      statusText = s;
      if (trackTitleView == null)
         trackTitleView = (TextView) findViewById(R.id.track_title);
      if (trackTitleView != null)
         trackTitleView.setText(s);
   }

   private void setTimeText(String s)
   {
      if (timeCurrentView == null)
         timeCurrentView = (TextView) findViewById(R.id.time_current);
      if (timeCurrentView != null)
         timeCurrentView.setText(s);
   }

   private void savePlaybackState()
   {
      // remember the first visible item
      if (layoutManager != null)
      {
         // -1 means no row is fully visible, for example an empty list; index 0 is stored then.
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == -1)
            listIndex = 0;
         SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
         if (sharedPrefs != null)
         {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null)
            {
               prefsEditor.putInt("listIndex", listIndex);
               if (playlist != null)
               {
                  prefsEditor.putString("playerState", playlist.playbackState.name());
                  prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               // commit writes synchronously, so the values are on disk before the activity can be
               // stopped.
               prefsEditor.commit();
            }
         }
      }
   }

   private void stopBlinking()
   {
      // Visibility is forced back to VISIBLE because the blinker may have stopped on a hidden
      // tick.
      if ( progressBlinker != null && timeCurrentView != null )
      {
         progressBlinker.stop();
         timeCurrentView.setVisibility(View.VISIBLE);
      }
   }

   private void startBlinking()
   {
      if ( progressBlinker != null )
         progressBlinker.start();
   }

   private void resetSeekBar()
   {
      if ( seekBar == null )
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      if ( seekBar != null )
         seekBar.setProgress(0);
      setTimeText("0:00");
   }

   private boolean isCachedFileAvailable(String fileName)
   {
      // False without a bound cache service or with a null or empty name. Otherwise it tests
      // whether a file exists at the path the service maps the name to.
      return audioCacheService != null && fileName != null && fileName.length() > 0
         && new File(audioCacheService.getFilePath(fileName)).exists();
   }
   //endregion

   @Override
   protected boolean isParentReachable()
   {
      return sharedHelper.isReachable(this, "material");
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      // The parent screens are listed in the activity_000_classes array resource.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   //region Activity lifecycle and basics
   @Override
   public void onCreate(Bundle savedInstanceState)
   {

   super.onCreate(savedInstanceState);

      // Must be set before onStart registers the receivers.
      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Radio85888_activity_title);

      // Inflate the stub for the music controls
      ViewStub playerControlsStub = (ViewStub) findViewById(R.id.music_controls);
      if ( playerControlsStub != null )
      {
         // The layout is chosen before inflating. NO_ID lets the inflated root keep the id from
         // its own layout.
         playerControlsStub.setLayoutResource(R.layout.radio_controls);
         playerControlsStub.setInflatedId(View.NO_ID);
         View v = playerControlsStub.inflate();
         if ( v == null )
            playerControlsStub.setVisibility(View.GONE);
         }

      // Buttons
      if ( playButton == null )
         playButton = (ImageButton) findViewById(R.id.play);
      if ( playButton != null )
         playButton.setOnClickListener(this);
      if ( pauseButton == null )
         pauseButton = (ImageButton) findViewById(R.id.pause);
      if ( pauseButton != null )
         pauseButton.setOnClickListener(this);
      if ( stopButton == null )
         stopButton = (ImageButton) findViewById(R.id.stop);
      if ( stopButton != null )
         stopButton.setOnClickListener(this);

      // Set up the list view
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // The RecyclerView's own size does not depend on adapter content, so item changes skip a
      // full relayout of the list itself.
      recyclerView.setHasFixedSize(true);
      // use a linear layout manager
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // Holds the value from StationNames.getDefaultIndex. The share paths pass it back to
      // StationNames.getName for the fallback text.
      if ( accentColor == -1 )
         accentColor = StationNames.getDefaultIndex(this);

      // Restore activity state if we were just rotating the screen
      boolean restoringTrackInfo = false;

      if ( savedInstanceState != null )
      {
         restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = restoringTrackInfo;
         lastHtml = savedInstanceState.getString("LastBad7Html");
         pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
         // A track-info request that was in flight also counts as restoring track info, so the
         // playlist below is reloaded with no age allowance.
         if ( pendingItem != null ) // the rest is handled in the onPrepareDialog() method
            restoringTrackInfo = true;
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString("StatusText");
         // The restored title is pushed to the view at once instead of waiting for the service.
         if ( statusText != null )
            setTitleText(statusText);
         progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      // get intent for auto play
      Intent intent = getIntent();
      // Auto-play is read only on first creation, so a rotation does not start the track again.
      if ( intent != null && savedInstanceState == null )
      {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      playOnConnect = false;

      // Make sure we've got a playlist
      if ( ! Radio85888_PlaylistManager.isLoadingOrExpanding(this) )
      {
         playlistExpandable = Playlist.isExpandable(this, R.array.Radio85888_track_types, R.array.Radio85888_track_files);
         if (playlistExpandable)
         {
            // The age allowance is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. It is 0 when the
            // info dialog is being restored.
            refreshNeeded = true;
            // reload right away when restoring track info, otherwise allow a day old playlist
            loadPlaylist(! showingTrackInfo && ! restoringTrackInfo ? 24 * 60 * 60 * 1000 : 0);
         }
         else
         {
            // A non-expandable playlist is built synchronously from the four resource arrays and
            // bound to the list immediately, with no manager round trip.
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            builder.name = "Radio85888/radio_playlist_404187_432666_85888";
            // Expand the playlist from the built-in resources
            Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Radio85888_track_files, R.array.Radio85888_track_titles, R.array.Radio85888_track_descriptions, R.array.Radio85888_track_types);
            expander.source = Playlist.PlaylistSource.AUTOMATIC;
            expander.shuffleMode = getPlaylistMode();
            expander.repeatMode = Playlist.RepeatMode.OFF;
            // Tell the playlist to send broadcasts to the radio activity
            expander.id = getClass().getName();
            playlist = expander.build();
            // Add or update the playlist to the list
            setupList();
          }
         }
      else // Playlist manager is either expanding or loading right now
      {
         // While the manager is busy, the flags are recomputed only on a fresh start, because
         // saved state already restored them. The result arrives through the receiver registered
         // in onStart.
         if ( savedInstanceState == null )
            refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio85888_track_types, R.array.Radio85888_track_files);
         // The menu usually does not exist yet here, so this only sets progressRunning for
         // onCreateOptionsMenu to act on.
         if ( Radio85888_PlaylistManager.isExpanding(this) )
            showRefreshAction();
         }

      // Set the volume control stream
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // Find the AdView as defined in the audio_main.xml layout
      AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
      // read the device rotation
      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if ( display != null )
         rotation = display.getRotation();
      // Apply the theme
      applyTheme(-1);
   }
   //endregion

   @Override
   protected void onToolbarSwatchReady(int color, int textColor)
   {
      // -1 means no swatch; the controls keep their background. textColor goes to applyTheme,
      // where -1 again means resolve from the theme.
      if ( color != -1 )
      {
         swatchColor = color;
         LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
         if ( layout != null )
            layout.setBackgroundColor(swatchColor);
      }
      applyTheme(textColor);
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   //region options menu helpers
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);
      // When sharing is on, the share item is pinned to the toolbar with its icon; otherwise it is
      // removed from the menu.
      if ( shareMenuShown )
      {
         MenuItem item = menu.findItem(R.id.share);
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

      // The refresh item is kept only for an expandable playlist. A spinner requested earlier is
      // expanded now that the item is found.
      if ( refreshNeeded )
      {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if ( progressRunning )
            showRefreshAction();
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      // Shuffle items set the mode but leave handled false, so super also sees them. Repeat items
      // count as handled only when a playlist exists.
      boolean handled = true;
      switch (item.getItemId())
            {
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

         case R.id.repeat_mode_off:
            if (playlist != null)
               setRepeatMode(Playlist.RepeatMode.OFF, null);
            else
               handled = false;
            break;
         case R.id.repeat_mode_single:
            if (playlist != null)
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else
               handled = false;
            break;
         case R.id.repeat_mode_all:
            if (playlist != null)
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else
               handled = false;
            break;
         case R.id.refresh:
            // Saves the scroll and playback state before asking the manager to expand again.
            savePlaybackState();
            expandPlaylist(); // start expanding with progress!
            getEventName();
            getActivityTitleForAnalytics();
            break;
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
         case R.id.share:
         {
            // Picks the share text in order: the service's now-playing text plus a shareable link;
            // otherwise the local current item through buildNowPlayingText; otherwise the station
            // name. The no-track placeholder is never shared as a title.
            String szTrack = "";
            if ( audioService != null && audioService.hasTrack() )
            {
               String nowPlaying = audioService.getNowPlayingText();
               if ( nowPlaying != null && nowPlaying.length() > 0 && ! nowPlaying.equals(getString(R.string.no_track)) )
                  szTrack = getString(R.string.listening_to, nowPlaying);
               // see if there is a link to share
               AudioItem audioItem = audioService.getCurrentItem();
               if ( audioItem != null && audioItem.hasShareableUri() )
               {
                  if (szTrack.length() > 0)
                     szTrack += " ";
                  szTrack += audioItem.uri;
               }
            }
            else if ( playlist != null && playlist.getCurrentIndex() != -1 )
               szTrack = buildNowPlayingText(playlist.getCurrentItem());
            // Reached with empty text only when the service has a track but gave neither usable
            // text nor a link, or when no track is current.
            if ( szTrack.length() == 0 )
            {
               szTrack = getString(R.string.listening_to, StationNames.getName(this, accentColor));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, szTrack);
            startActivity(intent);
            break;
         }
         case R.id.stop:
            if (audioService != null)
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            break;
         default:
            handled = false;
            break;
            }
      // default handling
      if (!handled)
      {
         if (super.onOptionsItemSelected(item))
            return true;
         return false;
      }
      return true;
   }

   /**
    * Updates the local playlist, the service's playlist and the saved preference, so that later
    * builds and the service use the same mode. commit writes synchronously.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String szToast)
   {
      // update the current playlist and the service's playlist
      if (playlist != null)
         playlist.shuffleMode = mode;
      Playlist servicePlaylist;
      if (audioService != null)
         servicePlaylist = audioService.getPlaylist();
      else
         servicePlaylist = null;
      if (servicePlaylist != null)
         servicePlaylist.shuffleMode = mode;
      // and update the preference
      SharedPreferences sharedPrefs = getPrefs();
      if (sharedPrefs != null)
      {
         SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
         if (prefsEditor != null)
         {
            prefsEditor.putString("PLAYLIST_MODE", mode.name());
            prefsEditor.commit();
         }
      }
      // Display a toast if we need one
      if (szToast != null && szToast.length() > 0)
         showToast(szToast);
   }

   /**
    * The service is told through its setRepeatMode method, while the local playlist field is set
    * directly; the mode is then persisted under REPEAT_MODE.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String szToast)
   {
      // update the service and the playlist and save the new mode in the preferences
      if (audioService != null)
         audioService.setRepeatMode(mode);
      if (playlist != null)
         playlist.repeatMode = mode;
      SharedPreferences sharedPrefs = getPrefs();
      if (sharedPrefs != null)
      {
         SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
         if (prefsEditor != null)
         {
            prefsEditor.putString("REPEAT_MODE", mode.name());
            prefsEditor.commit();
         }
      }

      // Display a toast if we need one
      if (szToast != null && szToast.length() > 0)
         showToast(szToast);
   }

   private SharedPreferences getPrefs()
   {
      return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
   }


   /**
    * The saved preference wins; valueOf throws IllegalArgumentException for a name that is not a
    * ShuffleMode. With nothing saved, the mode falls back to the local playlist's, then the
    * service's, then SEQUENTIAL. For example, saved "SHUFFLE" gives SHUFFLE even if the playlist
    * says SEQUENTIAL.
    */
   private Playlist.ShuffleMode getPlaylistMode()
   {
      String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
      Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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
   //endregion

   //region Dialogs
   @Override
   protected Dialog onCreateDialog(int id)
   {
      AlertDialog.Builder dpb;
      switch (id)
      {
         case DIALOG_TRACK_INFO:
            // The view is kept in a field so that onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dpb = new AlertDialog.Builder(this);
            dpb.setTitle(R.string.track_info_dialog_title);
            dpb.setView(trackInfoView);
            dpb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
               public void onClick(DialogInterface dialog, int which)
               {
                  // Both dismissal paths clear the flag, so saved state stops restoring the
                  // dialog.
                  showingTrackInfo = false;
               }
            });
            dpb.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  showingTrackInfo = false;
               }
            });
            return dpb.create();
         case DIALOG_TRACK_INFO_PROGRESS:
            // Cancelling stops the task and removes the dialog. The next showDialog then rebuilds
            // it, and onPrepareDialog starts a new lookup.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  // cancel the running task
                  if ( pendingTask != null )
                  {
                     pendingTask.cancel(true);
                     pendingTask = null;
                     pendingItem = null;
                     removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                  }
               }
            });
            return progressDialog;
      }
      return super.onCreateDialog(id);
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      // Runs on every showDialog, so the info fields are copied into the view each time the dialog
      // appears.
      super.onPrepareDialog(id, dialog);
      TextView titleView;
      View detailHeadingView;
      View detailLineView;
      TextView detailTextView;
      switch (id)
      {
         case DIALOG_TRACK_INFO:
            // Each of the five sections (title aside) is shown only when its text is non-null and
            // non-empty; otherwise its heading, rule and text are all GONE.
            if ( showingTrackInfo && trackInfoView != null )
            {
               titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
               if ( titleView != null )
               {
                  if ( trackInfoTitle != null && trackInfoTitle.length() > 0)
                     titleView.setText(trackInfoTitle);
                  else
                     titleView.setText(getString(R.string.track_has_no_title));
               }
               detailHeadingView = trackInfoView.findViewById(R.id.artist_heading);
               detailLineView = trackInfoView.findViewById(R.id.artist_line);
               detailTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
               if ( trackInfoArtist != null && trackInfoArtist.length() > 0)
               {
                  if ( detailHeadingView != null )
                     detailHeadingView.setVisibility(View.VISIBLE);
                  if ( detailLineView != null )
                     detailLineView.setVisibility(View.VISIBLE);
                  if ( detailTextView != null )
                  {
                     detailTextView.setText(trackInfoArtist);
                     detailTextView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if ( detailHeadingView != null )
                     detailHeadingView.setVisibility(View.GONE);
                  if ( detailLineView != null )
                     detailLineView.setVisibility(View.GONE);
                  if ( detailTextView != null )
                     detailTextView.setVisibility(View.GONE);
               }
               detailHeadingView = trackInfoView.findViewById(R.id.album_heading);
               detailLineView = trackInfoView.findViewById(R.id.album_line);
               detailTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
               if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0)
               {
                  if ( detailHeadingView != null )
                     detailHeadingView.setVisibility(View.VISIBLE);
                  if ( detailLineView != null )
                     detailLineView.setVisibility(View.VISIBLE);
                  if ( detailTextView != null )
                  {
                     detailTextView.setText(trackInfoAlbum);
                     detailTextView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if ( detailHeadingView != null )
                     detailHeadingView.setVisibility(View.GONE);
                  if ( detailLineView != null )
                     detailLineView.setVisibility(View.GONE);
                  if ( detailTextView != null )
                     detailTextView.setVisibility(View.GONE);
               }
              detailHeadingView = trackInfoView.findViewById(R.id.year_heading);
               detailLineView = trackInfoView.findViewById(R.id.year_line);
               detailTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
               if ( trackInfoYear != null && trackInfoYear.length() > 0)
               {
                   if ( detailHeadingView != null )
                    detailHeadingView.setVisibility(View.VISIBLE);
                   if ( detailLineView != null )
                    detailLineView.setVisibility(View.VISIBLE);
                   if ( detailTextView != null )
                   {
                      detailTextView.setText(trackInfoYear);
                      detailTextView.setVisibility(View.VISIBLE);
                   }
               }
               else
               {
                  if ( detailHeadingView != null )
                     detailHeadingView.setVisibility(View.GONE);
                  if ( detailLineView != null )
                     detailLineView.setVisibility(View.GONE);
                  if ( detailTextView != null )
                     detailTextView.setVisibility(View.GONE);
               }
               detailHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
               detailLineView = trackInfoView.findViewById(R.id.shoutcast_line);
               detailTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
               {
                  if ( detailHeadingView != null )
                     detailHeadingView.setVisibility(View.VISIBLE);
                  if ( detailLineView != null )
                     detailLineView.setVisibility(View.VISIBLE);
                  if ( detailTextView != null )
                  {
                     detailTextView.setText(trackInfoShoutcast);
                     detailTextView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if ( detailHeadingView != null )
                     detailHeadingView.setVisibility(View.GONE);
                  if ( detailLineView != null )
                     detailLineView.setVisibility(View.GONE);
                  if ( detailTextView != null )
                     detailTextView.setVisibility(View.GONE);
               }
               detailHeadingView = trackInfoView.findViewById(R.id.description_heading);
               detailLineView = trackInfoView.findViewById(R.id.description_line);
               detailTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
               if ( trackInfoDescription != null && trackInfoDescription.length() > 0)
               {
                  if ( detailHeadingView != null )
                     detailHeadingView.setVisibility(View.VISIBLE);
                  if ( detailLineView != null )
                     detailLineView.setVisibility(View.VISIBLE);
                  if ( detailTextView != null )
                  {
                     detailTextView.setText(trackInfoDescription);
                     detailTextView.setVisibility(View.VISIBLE);
                     // The scroll is restored in a posted runnable so it runs after layout. It
                     // happens only when a description is present.
                     final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                     if ( scrollView != null )
                     {
                        scrollView.post(new Runnable()
                        {
                           public void run()
                           {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               }
               else
               {
                  if ( detailHeadingView != null )
                     detailHeadingView.setVisibility(View.GONE);
                  if ( detailLineView != null )
                     detailLineView.setVisibility(View.GONE);
                  if ( detailTextView != null )
                     detailTextView.setVisibility(View.GONE);
               }
            }
            break;
         case DIALOG_TRACK_INFO_PROGRESS:
         {
            // start loading the track info
            final AudioItem item = pendingItem;
            if ( item != null )
            {
               // A live stream is queried only when its address differs from lastHtml. A repeated
               // address gets the empty info at once, without a network request.
               if ( item.type.isLiveStream() )
               {
                  if ( isNewHtml(item.uri) )
                  {
                     pendingItem = item;
                     StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.ResultListener()
                     {
                        @Override
                        public void onResult(StreamInfo info)
                        {
                           // We have info - pop the dialog to show it
                           scheduleTrackInfo(item, info);
                        }

                        @Override
                        public void onError(String url, int responseCode)
                        {
                           // Only these two codes record the address; onResult then shows the
                           // empty info.
                           if ( responseCode == StreamInfoTask.ERROR_NO_SERVER || responseCode == StreamInfoTask.ERROR_NOT_STATS_PAGE )
                           {
                              lastHtml = url;
                           }
                        }
                     });
                     pendingTask = streamInfoTask;
                     // The task receives the stream address as its only parameter. Its callbacks
                     // feed scheduleTrackInfo or, for the two listed error codes, lastHtml.
                     streamInfoTask.execute(new String[] { item.uri });
                  }
                  else
                  {
                     scheduleTrackInfo(item, StreamInfo.empty());
                  }
                  break;
               }
               pendingItem = item;
               TrackInfoCallback audioInfoHandler = new TrackInfoCallback()
               {
                  @Override
                  public void onTrackInfo(final TrackInfo audioInfo)
                  {
                     // The pending fields are cleared first, and the dialog changes are posted to
                     // the handler.
                     pendingTask = null;
                     pendingItem = null;
                     if ( handler != null )
                     {
                        handler.post(new Runnable()
                        {
                           public void run()
                           {
                              removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                              String newline = System.getProperty("line.separator");
                              // A null result still opens the dialog. It then shows the item title
                              // alone, with empty artist, album and year.
                              String infoTitle = audioInfo != null ? audioInfo.title : null;
                              trackInfoTitle = (infoTitle != null && infoTitle.length() > 0 ? item.title + newline + newline + infoTitle : item.title);
                              trackInfoArtist = audioInfo != null ? audioInfo.artist : "";
                              trackInfoAlbum = audioInfo != null ? audioInfo.album : "";
                              trackInfoYear = audioInfo != null ? audioInfo.year : "";
                              trackInfoShoutcast = "";
                              trackInfoDescription = item.description;
                              trackInfoScrollY = 0;
                              showingTrackInfo = true;
                              showDialog(DIALOG_TRACK_INFO);
                           }
                        });
                     }
                  }
               };
               // Asset tracks are read from the APK through a file descriptor. Other tracks go to
               // FileInfoTask by address.
               if ( item.isAsset() )
               {
                  MetadataLoader metadataLoader = new MetadataLoader(audioInfoHandler);
                  pendingTask = metadataLoader;
                  try
                  {
                      // Look for the file in the playlist's folder
                      String folder = (playlist != null ? playlist.folder : null);
                      // A null playlist counts as no folder. For example, folder "audio" and url
                      // "a.mp3" open "audio/a.mp3"; a null or empty folder opens "a.mp3".
                      final String filename = folder != null && ! "".equals(folder) ? folder + "/" + item.uri : item.uri;
                      AssetFileDescriptor fd = getAssets().openFd(filename);
                     metadataLoader.execute(new AssetFileDescriptor[] { fd });
                  }
                  catch (IOException e)
                  {
                     // A missing asset clears the pending state and removes the progress dialog,
                     // so no info dialog opens.
                     e.printStackTrace();
                     pendingTask = null;
                     pendingItem = null;
                     if ( handler != null )
                     {
                        handler.post(new Runnable()
                        {
                           @Override
                           public void run()
                           {
                              removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                           }
                        });
                     }
                  }
               }
               else
               {
                  FileInfoTask fileInfoTask = new FileInfoTask(audioInfoHandler);
                  pendingTask = fileInfoTask;
                  fileInfoTask.execute(new String[] { item.uri });
               }
            }
            else
            {
               // With nothing pending, for example after recreation without a request, the
               // progress dialog is removed again through the handler.
               if ( handler != null )
               {
                  handler.post(new Runnable()
                  {
                     public void run()
                     {
                        // nothing pending to do anymore
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                     }
                  });
               }
            }
            break;
         }
      }
   }
   //endregion

   private void showToast(String szMessage)
   {
      // Empty or null messages are ignored. The toast is created once with empty text and then
      // reused.
      if ( szMessage != null && szMessage.length() > 0 )
      {
         if (toast == null)
         {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null)
         {
            toast.setText(szMessage);
            toast.show();
         }
      }
   }

   private void playTrack(int position)
   {
      // The local index is set before the service gets the playlist, so both agree on the current
      // track. The item is looked up through the adapter at the same position.
      if (playlist != null)
         playlist.setCurrentIndex(position);
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      AudioItem item = adapter != null ? adapter.getItem(position) : null;
      if ( item != null && audioService != null )
      {
         audioService.setPlaylist(playlist);
         audioService.playerType = 3;
         audioService.setAutoPlayOnLoad(false);
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", position);
         startService(intent);

         // Clearing the cached view makes updatePlaybackControls refresh the title from the
         // service.
         trackTitleView = null;

         // When not bound, the same play intent is used to bind, and the controls are refreshed
         // later in onServiceConnected.
         if ( ! serviceBound )
         {
            // We're not bound, so bind to the service; the controls are updated once we're connected
            serviceStarting = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            return;
         }
         updatePlaybackControls();
      }
   }

   void expandPlaylist()
   {
      // The shell playlist is built with name, source, modes and id but without the resource
      // arrays. It is handed over through the manager's static setter before the service starts.
      // The manager receives the four array ids, expands them, saves to PLAYLIST_FILE, and answers
      // with PLAYLIST_EXPANDED.
      Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio85888.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio85888_PlaylistManager.class);
      Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
      builder.name = "Radio85888/radio_playlist_404187_432666_85888";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = getPlaylistMode();
      builder.repeatMode = Playlist.RepeatMode.OFF;
      // Tell the playlist to send broadcasts to the Radio activity
      builder.id = getClass().getName();
      Radio85888_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio85888_track_files);
      intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio85888_track_titles);
      intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio85888_track_descriptions);
      intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio85888_track_types);
      intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
      intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      // show progress in the refresh action
      showRefreshAction();
   }

   private void setupList()
   {
      if  ( recyclerView == null )
         return;

      // The first call creates the adapter with this activity as both listeners; later calls only
      // swap the playlist in.
      if ( recyclerView.getAdapter() == null )
         {
         recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio85888));
         } else
         {
         AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
         if ( adapter != null )
            adapter.setPlaylist(playlist);
         }

      // restore saved listindex after activity restart
      SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
      if ( sharedPrefs != null )
         {
         // Restores the scroll index stored by savePlaybackState; 0 when none was saved.
         int listIndex = sharedPrefs.getInt("listIndex", 0);
         if ( layoutManager != null)
            layoutManager.scrollToPosition(listIndex);
         }

      // sync the cache states of the playlist entries
      if ( audioCacheService != null )
         {
         cacheSyncTask = new CacheSyncTask();
         cacheSyncTask.activity = this;
         cacheSyncTask.execute();
         }

      // auto-play a track if requested
      if ( playlist != null && audioService != null)
         {
         if ( autoPlayTrack >= 0 )
         {
            boolean playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
            // Plays only when the service is stopped, or paused on another playlist, so this
            // playlist's own paused track is not restarted. autoPlayTrack is cleared either way.
            if ( audioService.isStopped() || (audioService.isPaused() && !playlistsEqual) )
               {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
         }
         else if ( playOnConnect )
         {
            boolean playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
            if ( audioService.isStopped() || (audioService.isPaused() && !playlistsEqual) )
               {
               playTrack(0);
            }
         }
         playOnConnect = false;
      }
   }

   //region Services, Receivers and state machine utility methods
   private void loadPlaylist(long maxAgeMilliseconds)
   {
      // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
      // receiver expand instead. The age limit is passed through to the manager.
      Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio85888.PlaylistManager.action.LOAD", null, this, Radio85888_PlaylistManager.class);
      intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
      intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
      startService(intent);
   }

   private void savePlaylist()
   {
      // The playlist is handed over through the manager's static setter before the save intent is
      // sent.
      Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio85888.PlaylistManager.action.SAVE", null, this, Radio85888_PlaylistManager.class);
      intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
      Radio85888_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   // Update the title, time display and buttons from the audio service
   private void updatePlaybackControls()
   {
      // Does nothing unless the service is playing this playlist.
      if (audioService != null && isPlaybackActive())
      {
         if ( audioService.hasTrack() )
         {
            // The title is taken from the service only while the title view is still unknown.
            // After that, receiver broadcasts drive it.
            if ( trackTitleView == null )
               setTitleText(audioService.getNowPlayingText());

            int position = audioService.getCurrentPosition();
            setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

            // The one-second update loop is started only while playing and only through the time
            // view.
            if (audioService.isPlaying() && timeCurrentView != null)
               timeCurrentView.postDelayed(progressUpdater, 1000L);
         }
         else
            setTimeText("0:00");
         updatePlayPauseButtons(audioService.isPlaying());
      }
   }

   // Copy the service's current track and state into the loaded playlist and hand it to the service
   private void syncPlaylistWithService(Playlist loadedPlaylist)
   {
      if ( audioService != null && loadedPlaylist != null )
      {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null)
         {
            Playlist.ensureInitialized();
            // Index repair runs only when the service's playlist differs from the current one. A
            // service playing a different playlist returns early and keeps its own playlist.
            if ( ! servicePlaylist.isEqualTo(playlist) )
            {
               if ( ! servicePlaylist.isSamePlaylist(loadedPlaylist) )
                  return;
               int serviceCurrentIndex = servicePlaylist.getCurrentIndex();
               // If the service's stored index is -1 or names an item other than what it is
               // actually playing, the current item is searched in the loaded playlist, first by
               // item and then by address. For example, stored index 3 with another item playing
               // yields that item's index in the new list.
               if ( serviceCurrentIndex == -1 || ! AudioItem.areSame(servicePlaylist.getItem(serviceCurrentIndex), audioService.getCurrentItem()) )
               {
                  // the service's current item doesn't match its playlist record;
                  // look it up in the newly loaded playlist as best we can
                  AudioItem nowPlaying = audioService.getCurrentItem();
                  if ( nowPlaying != null )
                  {
                     serviceCurrentIndex = loadedPlaylist.indexOf(nowPlaying);
                     if ( serviceCurrentIndex == -1 )
                        serviceCurrentIndex = loadedPlaylist.indexOfUri(nowPlaying.uri);
                  }
                  else
                     serviceCurrentIndex = -1;
               }
               // An index not found (-1) leaves the loaded playlist's own current index unchanged.
               if ( loadedPlaylist.isValidIndex(serviceCurrentIndex) )
                  loadedPlaylist.setCurrentIndex(serviceCurrentIndex);
            }
            // copy the playback state
            loadedPlaylist.playbackState = audioService.getPlaybackState();
         }
         // The loaded playlist goes to the service here even when the service had no playlist
         // before.
         audioService.setPlaylist(loadedPlaylist);
         audioService.playerType = 3;
      }
   }

   private ServiceConnection audioServiceConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service)
      {
         // The binder exposes the service through serviceRef, whose get() supplies the instance.
         audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
         serviceBound = true;
         updatePlaybackControls();

         // A service found already paused on this playlist starts the time view blinking, as a
         // pause broadcast would have.
         if ( audioService != null && isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
         {
            // Service was already paused, so update the UI accordingly
            startBlinking();
         }
         // Configure the playlist
         if ( playlist != null && audioService != null )
         {
            // This local variable holds the service's playlist and hides the field; the qualified
            // Radio85888.this.playlist refers to the activity's own playlist.
            Playlist playlist = audioService.getPlaylist();

            // Use the service's playlist if it has one, otherwise hand ours to the service
            if ( playlist != null && playlist.size() != 0 )
            {
               // When both describe the same playlist, the service's instance is adopted, so the
               // list and the service share one object and one current index.
               if ( Radio85888.this.playlist.isSamePlaylist(playlist) )
               {
                  Radio85888.this.playlist = playlist;
                  audioService.playerType = 3;
                  audioService.setAutoPlayOnLoad(false);

                  AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.setPlaylist(playlist);
               }
            }
            else
            {
               audioService.setPlaylist(Radio85888.this.playlist);
               audioService.playerType = 3;
               audioService.setAutoPlayOnLoad(false);
            }

            // Auto-play a track, if requested
            if (autoPlayTrack >= 0)
            {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               playOnConnect = false;
            }
            else if (playOnConnect)
            {
               playTrack(0);
               playOnConnect = false;
            }
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName className)
      {
         // Only the flag is cleared; audioService keeps its reference.
         serviceBound = false;
      }
   };


   private ServiceConnection cacheServiceConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service)
      {
         audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
         cacheBound = true;
         // The current file is set before prefetching, and a cache sync is started on every
         // connect.
         audioCacheService.setCurrentFile(CACHE_FILE);
         audioCacheService.prefetch("Radio85888_cache.dat");
         // sync the cache states of the playlist entries
         cacheSyncTask = new CacheSyncTask();
         cacheSyncTask.activity = Radio85888.this;
         cacheSyncTask.execute();
      }

      @Override
      public void onServiceDisconnected(ComponentName className)
      {
         cacheBound = false;
         cacheTask = null;
      }
   };


   // Receiver to receive broadcasts from the Audio Service
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
   {
         String action = intent.getAction();
         // Broadcasts are ignored entirely unless the service is playing this playlist.
         if ( ! isPlaybackActive() )
            return; // nothing to do
         if ( "com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED".equals(action) )
      {
            String stateName = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.STATE");
            intent.getIntExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 0);
            // valueOf throws for a missing or unknown state name.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
            switch ( state )
            {
               // Preparing already shows the pause button and resets the time to 0:00 before audio
               // starts.
               case Preparing:
                  if ( audioService != null )
                     setTitleText(audioService.getNowPlayingText());
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  if ( seekBar != null )
                     seekBar.setProgress(0);
                  setTimeText("0:00");
                  break;
               case Stopped:
                  resetSeekBar();
                  updatePlayPauseButtons(false);
                  stopBlinking();
                  // On stop the title is cleared, unless it already shows the no-track
                  // placeholder.
                  if ( statusText != null && ! statusText.equals(getString(R.string.no_track)) )
                     setTitleText("");
                  break;
               case Playing:
                  updatePlaybackControls();
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  break;
               case Paused:
                  updatePlayPauseButtons(false);
                  startBlinking();
                  break;
               default:
                  break;
            }
            // The list is redrawn after every state change, so rows can reflect the new state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else if ( "com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED".equals(action) )
         {
            if ( seekBar != null )
            {
               // A missing position extra counts as 0. The time text is updated whether or not a
               // seek bar exists.
               int position = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setTimeText(TimeFormatter.format(position));
            }
            else
            {
               int position = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
               setTimeText(TimeFormatter.format(position));
            }
         }
         else if ( "com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
         {
            String nowPlayingText = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT");
            // An empty or missing text becomes the no-track placeholder. A stopped service keeps
            // the title blank instead of showing the new text.
            if ( nowPlayingText != null && nowPlayingText.length() != 0 )
            {
               // keep the title cleared once playback was stopped
               if ( audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                  statusText != null && ! statusText.equals(getString(R.string.no_track)) )
                  nowPlayingText = "";
            }
            else
               nowPlayingText = getString(R.string.no_track);
            setTitleText(nowPlayingText);
         }
         else if ( "com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED".equals(action) )
         {
         }
         else if ( "com.dorvavia.Disco.Radio.broadcast.ERROR".equals(action) )
         {
            // Error messages replace the title text; a missing message leaves the title unchanged.
            String error = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE");
            if ( error != null )
               setTitleText(error);
         }
      }
   }


   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
   {
         String action = intent.getAction();
         if ( ! "com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET".equals(action) )
            "com.dorvavia.Disco.Radio.SetRingtoneService.ERROR".equals(action);
   }
   }


   /**
    * Receiver to receive broadcasts from the Audio Cache Service.
    **/
   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
   {
   }
   }

   /**
    * Receiver to receive broadcasts from the playlist manager.
    **/
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
   {
         String action = intent.getAction();
         if ( "com.dorvavia.Disco.Radio.Radio85888.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
         {
            boolean playlistsMatch = false;
            // The match is computed before the playlist field is replaced, so it compares the
            // service against the old playlist. A service with no playlist counts as a match.
            if ( audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) )
               playlistsMatch = true;
            // The repeat mode is taken from the outgoing playlist and the shuffle mode from
            // preferences. Both are applied to the incoming one.
            Playlist.RepeatMode repeatMode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            Playlist loadedPlaylist = Radio85888_PlaylistManager.getCurrentPlaylist();
            if ( loadedPlaylist != null )
            {
               playlist = loadedPlaylist;
               // Repeat is kept from the playlist being replaced.
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               // Sync runs before setupList so that the list shows the service's current index and
               // state.
               syncPlaylistWithService(playlist);
               setupList();
               // Write the loaded playlist back, with that repeat mode and the current shuffle mode
               // applied.
               savePlaylist();

               // On a match, the service gets the new playlist even when syncPlaylistWithService
               // returned early.
               if ( playlistsMatch )
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
               updatePlaybackControls();

               // Update the controls
               if ( audioService != null && isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
                  startBlinking();
            }
         }
         else if ( "com.dorvavia.Disco.Radio.Radio85888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
            {
            // A missing playlist file falls back to rebuilding the playlist from resources through
            // the manager.
            expandPlaylist();
            }

         else if ( "com.dorvavia.Disco.Radio.Radio85888.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
         {
            // The playlist was expanded, so now fetch it and repopulate the UI
            boolean playlistsMatch = false;
            // Same steps as the loaded case, without the save, because expandPlaylist asked the
            // manager to save after expanding. The refresh spinner is collapsed whether or not a
            // playlist came back.
            if ( audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) )
               playlistsMatch = true;
            Playlist.RepeatMode repeatMode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            Playlist loadedPlaylist = Radio85888_PlaylistManager.getCurrentPlaylist();
            if ( loadedPlaylist != null )
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncPlaylistWithService(playlist);
               setupList();
               if ( playlistsMatch )
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }
            hideRefreshAction();
         }
         else if ( "com.dorvavia.Disco.Radio.Radio85888.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) )
         {
         }
         else if ( "com.dorvavia.Disco.Radio.Radio85888.PlaylistManager.broadcast.ERROR".equals(action) )
         {
            String stringValue = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS");
            if ( stringValue != null )
            {
               // The status extra must name a PlaylistStatus constant; valueOf throws otherwise.
               PlaylistStatus status = PlaylistStatus.valueOf(stringValue);
               // Only an expansion failure needs UI work, namely collapsing the refresh spinner;
               // saving and loading errors change nothing here.
               switch (status)
               {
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


   // Brings the cache states of the playlist items in line with the audio service
   final class CacheSyncTask extends AsyncTask
   {
      /**
       * Must be assigned before execute, because doInBackground and onPostExecute read every field
       * through it.
       */
      Radio85888 activity;

      @Override
      protected void onPostExecute(Object result)
   {
         // The list is redrawn only when the background pass changed some entry and the task was
         // not cancelled.
         Boolean cacheChanged = (Boolean) result;
         if ( ! isCancelled() && cacheChanged && activity.recyclerView != null )
         {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if ( adapter != null )
               adapter.notifyDataSetChanged();
         }
      }

      @Override
      protected void onCancelled()
   {
   }

      @Override
      protected Object doInBackground(Object[] params)
      {
         boolean cacheChanged = false;
         Playlist playlist = activity.playlist;
         AudioService audioService = activity.audioService;

         if ( playlist != null && activity.audioCacheService != null )
      {
            // Queued downloads are started only when NetworkState allows downloading.
            boolean isOnWifi = NetworkState.isDownloadAllowed();

            if ( audioService != null )
         {
               // keep statuses in sync if service is playing / streaming
               boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
               // When this playlist is not the service's, AudioItem.empty() is the comparison
               // target, and isCurrentAudio is only used below together with activePlaylist.
               AudioItem currentAudioItem = activePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

               int nTracks = playlist.size();
               // The loop checks for cancellation on each track, so onStop can end a long pass
               // early.
               for ( int position = 0; position < nTracks && ! isCancelled(); ++position )
            {
                  AudioItem audioItem = playlist.getItem(position);
                  if ( audioItem != null )
               {
                     String key = audioItem.uri;
                  boolean isCurrentAudio = audioItem.isSameAs(currentAudioItem);

                     if (activity.audioCacheService.contains(key))
                     {
                     CacheItem item = activity.audioCacheService.getItem(key);
                        // A locked entry stays locked only while its cached file still exists;
                        // otherwise it is unlocked.
                        if ( item.cached )
                        {
                           // unlock the item if its file is gone
                           if ( ! activity.isCachedFileAvailable(item.fileName) )
                           {
                              activity.audioCacheService.setItemFlag(key, false);
                              cacheChanged = true;
                        }
                        }
                        else if ( item.state == CacheItem.CacheState.DOWNLOADED )
                        {
                           // A downloaded entry is locked while its file is present. Otherwise
                           // it goes back to NONE, because the file is gone.
                           if ( activity.isCachedFileAvailable(item.fileName) )
                              activity.audioCacheService.setItemFlag(key, true);
                           else
                           {
                              activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                           }
                           cacheChanged = true;
                        }

                        CacheItem.CacheState state = item.state;
                     // Queued entries are handed to the download queue only for downloadable,
                     // non-live items.
                     if ( isOnWifi && state == CacheItem.CacheState.QUEUED )
                        {
                           if ( audioItem.isDownloadable() && ! audioItem.type.isLiveStream() )
                              activity.audioCacheService.enqueueDownload(audioItem.uri);
                        }
                     else if ( (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                 (! activePlaylist || ! isCurrentAudio) )
                     {
                           // No longer playing
                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                           cacheChanged = true;
                        }
                  }

                     // Set the PLAYING, STREAMING or PAUSED state for the current audio item
                  if ( activePlaylist && isCurrentAudio )
                  {
                        if (audioService.isPlaying())
                     {
                           if (audioService.isStreaming())
                              activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                           else
                              activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                           cacheChanged = true;
                        }
                     else if (audioService.isPaused())
                        {
                           activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                           cacheChanged = true;
                        }
                     }
               }
            }
            }
            else
            {
            // Audio Service not running; only check the cached files
            int nTracks = playlist.size();
               // Without a playback service only the locked flags and downloaded files are
               // reconciled; no playback states change.
               for ( int position = 0; position < nTracks && ! isCancelled(); ++position )
            {
                  AudioItem audioItem = playlist.getItem(position);
                  if ( audioItem != null )
               {
                     String key = audioItem.uri;
                     if (activity.audioCacheService.contains(key))
                     {
                        CacheItem item = activity.audioCacheService.getItem(key);
                     if ( item.cached )
                        {
                           // A locked entry whose file is available is left as is, with no
                           // change reported.
                           if ( activity.isCachedFileAvailable(item.fileName) )
                              continue;
                           activity.audioCacheService.setItemFlag(key, false);
                  }
                        else
                     {
                           // Unlocked entries other than DOWNLOADED are skipped without reporting
                           // a change.
                           if ( item.state != CacheItem.CacheState.DOWNLOADED )
                              continue;
                           if ( activity.isCachedFileAvailable(item.fileName) )
                              activity.audioCacheService.setItemFlag(key, true);
                           else
                        {
                              activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                        }
                        }
                        // Reached after unlocking an entry or after handling a DOWNLOADED one.
                        // Each such entry counts as a change.
                        cacheChanged = true;
                     }
                  }
               }
      }
         }
         else if ( playlist != null )
      {
            AudioCacheService service = activity.audioCacheService;
         }
         // Boxed for onPostExecute, which unboxes it as a Boolean.
         return new Boolean(cacheChanged);
      }
   }

   private void setAsSound(int id, int soundType)
   {
      // External storage must be mounted. The index must be valid, the item must not be a live
      // stream, and a ringtone needs telephony. The outcome comes back as a broadcast to
      // SetRingtoneReceiver.
      if ( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) )
      {
         if (playlist != null)
         {
            // Make sure the selected item is valid before doing anything
            AudioItem item = null;
            // An invalid index leaves item null and falls through to the could-not-get-item toast.
            if (playlist.isValidIndex(id))
               item = playlist.getItem(id);
            if (item != null)
            {
               if (item.type.isLiveStream())
            {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
               return;
            }
            if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
               {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               return;
            }
            // The service receives the item, the playlist's folder for locating the file, and the
            // RingtoneManager sound type.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(intent);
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
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
      }
   }

   private String soundTypeName(int soundType)
   {
      int resId;
      // Only the three RingtoneManager types have names; any other value throws
      // IllegalArgumentException.
      switch (soundType)
      {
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

   private void showRefreshAction()
   {
      if ( refreshMenuItem != null )
         MenuItemCompat.expandActionView(refreshMenuItem);
      // progressRunning stays true only when the item is missing, so onCreateOptionsMenu can
      // expand it later. It is false when the action was expanded now.
      progressRunning = refreshMenuItem == null;
   }

   private void hideRefreshAction()
   {
      if ( refreshMenuItem != null )
         MenuItemCompat.collapseActionView(refreshMenuItem);
      progressRunning = false;
   }
   //endregion

   @Override
   protected void onRestart()
   {
      // Only expandable playlists are refreshed on restart. EXPANDED status re-expands, SAVED
      // reloads with a one-day allowance, and any other status does nothing.
      super.onRestart();

      // Expand or synchronize the playlist
      if ( playlistExpandable )
      {
         AdManager.refresh();

         // Expand the playlist if it was expanded, otherwise re-read it
         PlaylistStatus readState = Radio85888_PlaylistManager.readStatus(this);
         if (readState == PlaylistStatus.EXPANDED)
            expandPlaylist();
         else if (readState == PlaylistStatus.SAVED)
            loadPlaylist(24 * 60 * 60 * 1000);
         }
         }

   @Override
   public void onItemClick(int position)
   {
      // Negative positions, as adapters report for rows without a position, are ignored.
      if ( position < 0 )
         return;
      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
   }

   @Override
   public void onCreateItemContextMenu(ContextMenu menu, int position)
   {
      // The first argument to add is the group id that onContextItemSelected switches on: 6 info,
      // 1 ringtone, 2 notification, 3 alarm, 4 share. The item id carries the list position.
      if ( playlist != null && playlist.isValidIndex(position) )
   {
         AudioItem item = playlist.getItem(position);
         if (item != null)
      {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
      }
      else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

         if (ringtoneAllowed && hasTelephony())
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
         if (notificationAllowed)
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
         if (alarmAllowed)
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
         if (shareAllowed)
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
   }
   }

   @Override
   public boolean onContextItemSelected(MenuItem aItem)
   {
      int position = aItem.getItemId();
      // An item id of -1 carries no position and goes straight to super.
      if ( position != -1 )
      {
         int groupId = aItem.getGroupId();
         AudioItem item;
         switch (groupId)
      {
            case 6: // track info
               if (playlist != null)
               {
                  item = playlist.getItem(position);
                  if (item != null)
                  {
                     item.type.isLiveStream();
                     // Only the item is recorded here; onPrepareDialog starts the actual lookup
                     // when the progress dialog appears.
                     pendingItem = item;
                     // the task is started when the progress dialog is prepared
                     showDialog(DIALOG_TRACK_INFO_PROGRESS);
                  }
               }
            break;
            case 1: // set as ringtone
               if (ringtoneAllowed)
               {
                  // The write-settings permission is checked first. Once granted, the flow
                  // continues to the storage permission and then to setAsSound.
                  if (canWriteSettings())
                     requestRingtonePermission(PERMISSIONS_REQUEST_RINGTONE, position);
                  else
                     requestWriteSettingsPermission(PERMISSIONS_REQUEST_RINGTONE, position);
                  return true;
               }
            break;
            case 2: // set as notification sound
               if (notificationAllowed)
               {
                  if (canWriteSettings())
                     requestRingtonePermission(PERMISSIONS_REQUEST_NOTIFICATION, position);
                  else
                     requestWriteSettingsPermission(PERMISSIONS_REQUEST_NOTIFICATION, position);
                  return true;
               }
            break;
            case 3: // set as alarm sound
               if (alarmAllowed)
               {
                  if (canWriteSettings())
                     requestRingtonePermission(PERMISSIONS_REQUEST_ALARM, position);
                  else
                     requestWriteSettingsPermission(PERMISSIONS_REQUEST_ALARM, position);
                  return true;
               }
            break;
            case 4: // share
            if (shareAllowed)
            {
               Intent intent = null;
               if (playlist != null)
               {
                  item = playlist.getItem(position);
                  if (item != null)
                  {
                      // buildNowPlayingText formats this item's own details, not whatever the
                      // service is playing.
                      String szTrack = buildNowPlayingText(item);
                     if ( szTrack.length() == 0 )
                        szTrack = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, szTrack);
                  }
                  else
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
               else
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               if (intent != null)
               {
                  startActivity(intent);
                  return true;
               }
            }
            break;
            case 11: // download and play
               if ( playlist != null )
               {
                  item = playlist.getItem(position);
                  if ( item != null && item.isDownloadable() && ! item.type.isLiveStream() )
                  {
                     // Distinct request codes keep these PendingIntents apart, since the platform
                     // treats PendingIntents whose intents differ only in extras as one.
                     int uniqueId = IdGenerator.next();
                     Playlist localPlaylist = playlist;
                     String title = item.title;
                     Intent intent = new Intent("com.dorvavia.Disco.Radio.audio.action.PLAY", null, this, AudioService.class);
                     intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", position);
                     intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
                     if (localPlaylist != null)
                        intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_ID", localPlaylist.id);
                     intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio85888_PlaylistManager.getActionPrefix());
                     if (title != null && ! title.isEmpty())
                        intent.putExtra("com.dorvavia.Disco.Radio.extra.TITLE", title);
                     // The manager's load intent rides along, so the service can reload this
                     // playlist when the download finishes.
                     Intent loadIntent = Radio85888_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                     intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                     PendingIntent autoplayIntent = PendingIntent.getService(this, uniqueId, intent, 0);
                     if (autoplayIntent != null)
                     {
                        // Start downloading the file
                        if (audioCacheService != null)
                        {
                           // When the cache service is bound it is called directly; otherwise an
                           // intent carries the address, the autoplay flag and the PendingIntent.
                           audioCacheService.download(item.uri, false, true, autoplayIntent);
                        }
                        else
                        {
                           Intent downloadIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                           downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", item.uri);
                           downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", true);
                           downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT", autoplayIntent);
                           startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                     }
                     // A null PendingIntent shows an error toast; the item is still reported as
                     // handled.
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     return true;
            }
         }
            break;
            case 12: // download
               if ( playlist != null )
         {
               AudioItem audioItem = playlist.getItem(position);
            if ( audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream() )
            {
               if ( audioCacheService != null )
                     audioCacheService.enqueueDownload(audioItem.uri);
                  else
                  {
                     // Just queue it up for download
                     Intent intent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
                     intent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false);
                     startService(intent);
                  }
               return true;
            }
         }
            break;
            case 13: // cancel download
               if ( playlist != null && audioCacheService != null )
         {
               AudioItem audioItem = playlist.getItem(position);
            if ( audioItem != null )
            {
                  audioCacheService.cancelDownload(audioItem.uri);
                  return true;
            }
         }
            break;
            case 14:
            case 15: // play
                  playTrack(position);
                  getEventName();
                  getActivityTitleForAnalytics();
            return true;
            case 16: // pause
         // Pause and stop act only on the service's current track of this same playlist.
         if ( audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position) )
         {
            audioService.playerType = 3;
            audioService.setAutoPlayOnLoad(false);
                  startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            return true;
         }
         break;
            case 17: // stop
         if ( audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position) )
         {
            audioService.playerType = 3;
            audioService.setAutoPlayOnLoad(false);
                  startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            return true;
            }
         break;
            case 18: // reset progress
               if ( audioService != null && playlist != null )
         {
               boolean updated = false;
               // The current track is replayed on the service and its saved progress zeroed. Any
               // other track only has its cached progress zeroed.
               if ( playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position) )
            {
               // Reset this track on the audio service
                  audioService.playerType = 3;
                  audioService.setAutoPlayOnLoad(false);
                  audioService.replay();
                  if ( audioCacheService != null )
                     audioCacheService.setItemProgress(playlist.getUri(position), 0);
                  updated = true;
               }
               else if ( audioCacheService != null )
               {
                  audioCacheService.setItemProgress(playlist.getUri(position), 0);
                  updated = true;
            }
               if ( updated )
               {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if ( adapter != null )
                  {
                     adapter.notifyDataSetChanged();
                     return true;
                  }
               }
         }
            break;
            case 19: // delete the cached file
               if ( playlist != null )
         {
               AudioItem audioItem = playlist.getItem(position);
            if ( audioItem != null )
            {
               if ( audioCacheService != null )
                     audioCacheService.deleteItem(audioItem.uri);
                  else
                  {
                     Intent intent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
                     startService(intent);
                  }
               return true;
            }
         }
            break;
            default:
               return super.onContextItemSelected(aItem);
      }
         // Cases that break rather than return also end here and report the item as consumed; only
         // -1 positions and unknown groups reach super.
         return true;
   }

      return super.onContextItemSelected(aItem);
   }

   //region Analytics methods
   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Radio";
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Radio85888_activity_title);
   }
   //endregion

   private boolean hasTelephony()
   {
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE reports no
      // telephony.
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Builds the now playing text from the specified AudioItem.
    **/
   private String buildNowPlayingText(AudioItem item)
   {
      // For example, title "Song", year "1999", no album and artist "Band" give "Song (1999,
      // Band)", followed by the address when it is shareable. With no title the address is used on
      // its own. A null item leaves the text empty, and the result is always wrapped in the
      // listening_to string.
      String text = "";
      if (item != null)
      {
         String itemTitle = item.title;
         // The year field fills the first slot of the parenthesised details.
         String itemSeries = item.year;
         String itemAlbum = item.album;
         String itemArtist = item.artist;
         if (itemTitle != null && itemTitle.length() > 0)
         {
            text = itemTitle;
            boolean hasSeries = itemSeries != null && itemSeries.length() > 0;
            boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
            boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
            if (hasSeries || hasAlbum || hasArtist)
            {
               text += " (";
               if (hasSeries)
               {
                  text += itemSeries;
                  if (hasAlbum)
                     text += ", " + itemAlbum;
                  if (hasArtist)
                     text += ", " + itemArtist;
               }
               else if (hasAlbum)
                  {
                  text += itemAlbum;
                     if (hasArtist)
                        text += ", " + itemArtist;
                  }
               else if (hasArtist)
                     text += itemArtist;
               text += ")";
               }
            if (item.hasShareableUri())
            {
               if ( text.length() > 0 )
                  text += " ";
               text += item.uri;
                  }
            }
         else if ( item.uri != null && item.uri.length() > 0 )
            text = item.uri;
             }
      return getString(R.string.listening_to, text);
   }
    }
