/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, while
 * a second bound AudioCacheService tracks which tracks are downloaded. The playlist is either
 * built at once from resource arrays or, when expandable, loaded, expanded and saved by
 * Radio252636_PlaylistManager, which answers with local broadcasts that PlaylistManagerReceiver
 * handles. AudioServiceReceiver turns the player's state, position, now-playing and error
 * broadcasts into button, seek bar, time and title updates, and CacheSyncTask reconciles each
 * track's cache record on a background thread. Both services are bound and the three receivers
 * registered in onStart and released in onStop. Item clicks, context menus and the options menu
 * add play, share, download, track-info, ringtone and repeat/shuffle actions, with permission
 * checks before any ringtone change.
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

/**
 * The activity is its own click listener for the player buttons and its own item-click and
 * context-menu listener for AudioListAdapter, so all row and button input ends up in the handlers
 * of this class.
 */
public class Radio252636 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
   /**
    * Registered on the LocalBroadcastManager in onStart and unregistered in onStop. Each event is
    * dropped unless the service's playlist is this activity's playlist, so playback started from
    * another playlist does not change these controls.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         // Disregard the event if we're not playing this playlist.
         if(!isPlayingThisPlaylist()) return;

         // A state change updates the controls for that state, then redraws the whole list so that
         // rows reflect the new state.
         if("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED".equals(action))
         {
            String sState = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.STATE");
            intent.getIntExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 0);
            // Enum.valueOf throws IllegalArgumentException for a name that is not a PlaybackState
            // constant, and NullPointerException when the state extra is missing.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sState);

            switch(state)
            {
               case Preparing:
                  // While preparing, the service's now-playing text is shown before any position
                  // is known.
                  if(audioService != null) setTrackTitle(audioService.getNowPlayingText());

                  // Update Play/Pause buttons
                  updatePlayPauseButtons(true);

                  // Stop blinking
                  if(blinker != null && timeCurrentView != null)
                  {
                     // The blinker may have stopped on an invisible phase, so the time view is
                     // forced visible again after stopping it.
                     blinker.stop();
                     timeCurrentView.setVisibility(View.VISIBLE);
                  }

                  // Reset position
                  if(seekBar != null) seekBar.setProgress(0);
                  setTimeText("0:00");

                  break;

               case Stopped:
                  // Reset position
                  if(seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                  if(seekBar != null) seekBar.setProgress(0);
                  setTimeText("0:00");

                  // Update Play/Pause buttons
                  updatePlayPauseButtons(false);

                  // Stop blinking
                  if(blinker != null && timeCurrentView != null)
                  {
                     blinker.stop();
                     timeCurrentView.setVisibility(View.VISIBLE);
                  }

                  // Reset status if it was an error
                  if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                  {
                     // Any status other than the no-track text, such as a title or an error
                     // message, is cleared once the player stops.
                     setTrackTitle("");
                  }

                  break;

               // refreshPlaybackUi also restarts the once-per-second position updater when the
               // service reports that it is playing.
               case Playing:
                  // Set track name and duration (does nothing if not available)
                  refreshPlaybackUi();

                  // Update Play/Pause buttons
                  updatePlayPauseButtons(true);

                  // Stop blinking
                  if(blinker != null && timeCurrentView != null)
                  {
                     blinker.stop();
                     timeCurrentView.setVisibility(View.VISIBLE);
                  }

                  break;

               // A paused player is shown by blinking the time view; the blinking ends on the next
               // Preparing, Stopped or Playing state.
               case Paused:
                  // Update Play/Pause buttons
                  updatePlayPauseButtons(false);

                  // Start blinking
                  if(blinker != null) blinker.start();

                  break;

               default:
                  break;
            }

            // Update list
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // The adapter is notified after every state change, whichever branch ran, so each row
            // is rebound against the new state.
            if(adapter != null) adapter.notifyDataSetChanged();
         }
         else if("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED".equals(action))
         {
            // With a seek bar both the bar and the time text follow the position; without one, as
            // for a stream, only the time text changes.
            if(seekBar != null)
            {
               int position = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setTimeText(TimeFormatter.format(position));
            }
            else    // streaming
            {
               int position = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
               setTimeText(TimeFormatter.format(position));
            }
         }
         else if("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String text = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT");
            // A null or empty now-playing text is replaced by the no-track string, which other
            // branches compare statusText against.
            if(text == null || text.length() == 0)
            {
               text = getString(R.string.no_track);
            }
            else if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
            {
               // Keep an error status instead of overwriting it once the player has stopped.
               if(statusText != null && !statusText.equals(getString(R.string.no_track)))
               {
                  // Keep error text.
                  text = "";
               }
            }
            setTrackTitle(text);
         }
         else if("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED".equals(action))
         {
            // Nothing
         }
         else if("com.dorvavia.Disco.Radio.broadcast.ERROR".equals(action))
         {
            String error = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE");
            // A null error message leaves the current title as it is.
            if(error != null) setTrackTitle(error);
         }
      }
   }

   /**
    * Reconciles the cache service's record of each playlist item with the files on disk and with
    * the player's state, off the main thread. The activity field must be set before execute. The
    * result is a Boolean that is true when any record was changed, which onPostExecute uses to
    * decide whether to redraw the list.
    */
   final class CacheSyncTask extends AsyncTask
   {
      /**
       * Set by the creator right before execute; the task reads the activity's playlist and
       * service fields from its background thread.
       */
      Radio252636 activity;

      @Override
      protected final Object doInBackground(Object[] params)
      {
         boolean changed = false;
         // The activity's references are copied once, so the whole scan works on the playlist and
         // services that existed when it began.
         Playlist playlist = activity.playlist;
         AudioService audioService = activity.audioService;

         // Without a playlist or a bound cache service nothing is checked and the task returns
         // false.
         if(playlist != null && activity.audioCacheService != null)
         {
            // Queued downloads are started again below only when downloading is currently allowed.
            boolean online = NetworkState.isDownloadAllowed();

            if(audioService != null)
            {
               // When the service plays some other playlist, items are compared against an empty
               // item instead of that playlist's current track.
               final boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
               final AudioItem serviceItem = (isThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty());
               final int itemCount = playlist.size();

               // isCancelled is checked on each pass, so the cancel(true) in onStop ends the scan
               // after the current item.
               for(int index = 0; index < itemCount && !this.isCancelled(); index++)
               {
                  AudioItem item = playlist.getItem(index);
                  // Null entries in the playlist are skipped without touching the cache.
                  if(item == null) continue;

                  final String url = item.uri;
                  final boolean isEqualUrl = item.isSameAs(serviceItem);

                  if(activity.audioCacheService.contains(url))
                  {
                     CacheItem cacheItem = activity.audioCacheService.getItem(url);
                     // A record flagged as cached keeps the flag only while its stored file name
                     // is non-empty and the resolved file exists; otherwise the flag is cleared.
                     if(cacheItem.cached)
                     {
                        // A cached file counts as present only with a non-empty stored
                        // path whose resolved file exists. Failing any of these counts as missing.
                        boolean fileExists = (activity.audioCacheService != null && cacheItem.fileName != null &&
                              cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                        if(!fileExists)
                        {
                           activity.audioCacheService.setItemFlag(url, false);
                           changed = true;
                        }
                     }
                     else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                     {
                        // Only consider valid files
                        boolean fileExists = (activity.audioCacheService != null && cacheItem.fileName != null &&
                              cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                        // A DOWNLOADED record that is not yet flagged gets the cached flag when
                        // its file exists, or is reset to NONE when it does not; both outcomes
                        // count as a change.
                        if(fileExists)
                        {
                           activity.audioCacheService.setItemFlag(url, true);
                        }
                        else
                        {
                           activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                        }
                        changed = true;
                     }

                     CacheItem.CacheState state = cacheItem.state;
                     // QUEUED items are enqueued again only when online, downloadable and not a
                     // live stream, so streams never enter the download queue from here.
                     if(online && state == CacheItem.CacheState.QUEUED)
                     {
                        if(item.isDownloadable() && !item.type.isLiveStream())
                        {
                           activity.audioCacheService.enqueueDownload(item.uri);
                        }
                     }
                     else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                     {
                        // A row still marked playing or streaming is set to STOPPED unless it is
                        // the service's current item of this playlist, so at most that one item
                        // keeps an active state.
                        if(!isThisPlaylist || !isEqualUrl)
                        {
                           activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }
                  }

                  // The service's current item gets STREAMING or PLAYING while playing and PAUSED
                  // while paused; in any other service state its record is left unchanged.
                  if(isThisPlaylist && isEqualUrl)
                  {
                     CacheItem.CacheState newState = CacheItem.CacheState.NONE;
                     if(audioService.isPlaying())
                     {
                        newState = (audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                        activity.audioCacheService.setItemStatus(url, newState);
                        changed = true;
                     }
                     else if(audioService.isPaused())
                     {
                        newState = CacheItem.CacheState.PAUSED;
                        activity.audioCacheService.setItemStatus(url, newState);
                        changed = true;
                     }
                  }
               }
            }
            else
            {
               // Without a bound player only the file-existence checks run; playback states in the
               // records are not touched.
               final int itemCount = playlist.size();

               for(int index = 0; index < itemCount && !this.isCancelled(); index++)
               {
                  AudioItem item = playlist.getItem(index);
                  if(item == null) continue;

                  final String url = item.uri;

                  if(activity.audioCacheService.contains(url))
                  {
                     CacheItem cacheItem = activity.audioCacheService.getItem(url);
                     if(cacheItem.cached)
                     {
                        boolean fileExists = (activity.audioCacheService != null && cacheItem.fileName != null &&
                              cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                        if(!fileExists)
                        {
                           activity.audioCacheService.setItemFlag(url, false);
                           changed = true;
                        }
                     }
                     else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                     {
                        // Only consider valid files
                        boolean fileExists = (activity.audioCacheService != null && cacheItem.fileName != null &&
                              cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                        if(fileExists)
                        {
                           activity.audioCacheService.setItemFlag(url, true);
                        }
                        else
                        {
                           activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                        }
                        changed = true;
                     }
                  }
               }
            }
         }
         else if(activity.playlist != null)
         {
         }

         // Boxed because AsyncTask here is raw-typed and passes an Object to onPostExecute.
         return new Boolean(changed);
      }

      @Override
      protected final void onCancelled()
      {
      }

      @Override
      protected final void onPostExecute(Object result)
      {
         Boolean bResult = (Boolean)result;

         // The list is redrawn only when the task was not cancelled and at least one record
         // changed.
         if(!this.isCancelled() && bResult.booleanValue() == true)
         {
            // Update icons
            if(activity.recyclerView != null)
            {
               RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
               if(adapter != null) adapter.notifyDataSetChanged();
            }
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

   /**
    * Handles the playlist manager's results. LOADED and EXPANDED replace the activity's playlist
    * with the manager's current one, carry over the repeat mode and the saved shuffle mode, align
    * it with the service and rebind the adapter; NOT_LOADED starts an expansion from resources;
    * ERROR stops the refresh indicator after a failed expansion.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if("com.dorvavia.Disco.Radio.Radio252636.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Remember whether the service was playing this playlist.
            boolean wasPlaying = false;
            if(audioService != null)
            {
               Playlist previousPlaylist = audioService.getPlaylist();
               // wasPlaying is true when the service has no playlist yet or holds the same
               // playlist as this activity, and it can only be set while audioService is non-null.
               if(previousPlaylist == null || previousPlaylist.isSamePlaylist(playlist)) wasPlaying = true;
            }

            // A freshly loaded playlist keeps the repeat mode of the one it replaces, or starts
            // with repeat off.
            Playlist.RepeatMode repeatMode = (playlist != null ? playlist.repeatMode : Radio252636.RepeatModeOff());
            // Shuffle mode comes from getPlaylistMode, which prefers the value saved in
            // preferences over the one on the old playlist.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();

            // Get playlist and add it to adapter
            Playlist loadedPlaylist = Radio252636_PlaylistManager.getCurrentPlaylist();
            // When the manager has no current playlist the old playlist, list and service stay as
            // they were.
            if(loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // Aligning with the service comes before refreshList, so the adapter and the
               // service already agree on the current index when rows are drawn.
               syncPlaylistWithService(playlist);

               refreshList();

               // savePlaylist publishes this playlist as the manager's current one and asks it to
               // write the file back.
               savePlaylist();

               if(wasPlaying)
               {
                  // Safe to dereference: wasPlaying was only set after audioService was checked
                  // for null in this same call.
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }

               // Set track title and time text if playing
               refreshPlaybackUi();

               // Start blinking if paused
               if(audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
               {
                  if(blinker != null) blinker.start();
               }
            }
         }
         else if("com.dorvavia.Disco.Radio.Radio252636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // The expansion started here answers with PLAYLIST_EXPANDED or an ERROR broadcast with
            // ERROR_EXPANDING.
            expandPlaylist();
         }
         else if("com.dorvavia.Disco.Radio.Radio252636.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // Remember whether the service was playing this playlist.
            boolean wasPlaying = false;
            if(audioService != null)
            {
               Playlist previousPlaylist = audioService.getPlaylist();
               if(previousPlaylist == null || previousPlaylist.isSamePlaylist(playlist)) wasPlaying = true;
            }

            // Same carry-over as for a loaded playlist; no save is requested here because
            // expandPlaylist already asks the manager to save after expanding.
            Playlist.RepeatMode repeatMode = (playlist != null ? playlist.repeatMode : Radio252636.RepeatModeOff());
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();

            // Get playlist and add it to adapter
            Playlist loadedPlaylist = Radio252636_PlaylistManager.getCurrentPlaylist();
            if(loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncPlaylistWithService(playlist);

               refreshList();

               if(wasPlaying)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }

            // The refresh indicator is stopped whether or not the manager returned a playlist.
            stopProgressAnimation();
         }
         else if("com.dorvavia.Disco.Radio.Radio252636.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
            // Nothing
         }
         else if("com.dorvavia.Disco.Radio.Radio252636.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String sstatus = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS");
            if(sstatus != null)
            {
               // valueOf throws IllegalArgumentException when the status text is not a
               // PlaylistStatus constant.
               PlaylistStatus status = PlaylistStatus.valueOf(sstatus);
               switch(status)
               {
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                     break;

                  case ERROR_EXPANDING:
                     // Only ERROR_EXPANDING stops the indicator, matching expandPlaylist and
                     // onCreate being the places that start it.
                     stopProgressAnimation();
                     break;

                  default:
                     break;
               }
            }
         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }
         else if("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }

   // Static member variables
   private static boolean firstRun = true;
   /**
    * Shared by all instances and consulted by isParentReachable.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   // Member variables
   private int toolbarColor;
   /**
    * Last text passed to setTrackTitle, kept even when no title view exists; it is saved in the
    * instance state and compared against the no-track string to tell error text from the
    * placeholder.
    */
   private String statusText;
   private AudioService audioService;      // local reference to service while bound
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * True between the cache connection's onServiceConnected and either its disconnect or the
    * unbind in onStop.
    */
   private boolean cacheBound;
   /**
    * Set when the cache service connects. While it is null, the download, delete and
    * download-and-play actions fall back to sending intents to AudioCacheService.
    */
   private AudioCacheService audioCacheService;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager broadcastManager;
   /**
    * The most recently started sync task; onStop cancels it.
    */
   private CacheSyncTask cacheSyncTask;
   /**
    * Inflated in onCreateDialog for the track-info dialog and filled by onPrepareDialog from the
    * trackInfo fields below.
    */
   private View trackInfoView;
   /**
    * The trackInfo fields hold the text shown by the track-info dialog and survive recreation
    * through onSaveInstanceState and onCreate.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * The item whose details the loading dialog is fetching. onPrepareDialog reads it to start the
    * task, it is saved in the instance state, and it is cleared once a result arrives.
    */
   AudioItem pendingAudioItem;
   /**
    * The running metadata task; the loading dialog's cancel listener and onDestroy cancel it.
    */
   TrackInfoTask trackInfoTask;
   /**
    * The last stream URL whose info lookup failed with a no-server or not-a-stats-page error;
    * isNewHtml makes a later request for that same URL skip the lookup.
    */
   volatile String lastBadHtml;
   /**
    * Whether the playlist is built by the playlist manager rather than directly from resources;
    * decides whether onStop saves and onRestart reloads.
    */
   private boolean playlistExpandable;
   private boolean autoPlayPending;
   private boolean retainingInstance;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private MenuItem refreshMenuItem;
   /**
    * Records that the refresh indicator should start once the options menu exists, because
    * updateRefreshMenuItem can be called before refreshMenuItem is set.
    */
   private boolean progressWhenReady;
   /**
    * The refresh item stays in the options menu only when this is true, which happens for
    * expandable playlists.
    */
   private boolean needRefreshAction;
   /**
    * True while the track-info dialog is up; its OK and cancel listeners reset it.
    */
   boolean showingTrackInfo;
   private Playlist playlist;                      // local reference to playlist
   private CacheSession pendingConnection;
   /**
    * Index of the station name used in fallback share text; -1 until onCreate fills in the default
    * index.
    */
   int shareSource = -1;
   /**
    * pendingRequestCode holds the ringtone type 1, 2 or 3 and pendingResultCode the playlist index
    * while a permission dialog or settings screen is open; -1 in either means nothing is pending.
    */
   private int pendingRequestCode = -1;
   private int pendingResultCode = -1;
   private PlayerType playerMode = PlayerType.STREAM;
   private Toast toast = null;
   private int color = 0xDFFFFFFF;
   private int themeColor = 0xDFFFFFFF;
   private boolean serviceBound = false;
   private boolean serviceBindRequested = false;
   private boolean ringtoneAllowed = false;
   private boolean notificationAllowed = false;
   private boolean alarmAllowed = false;
   private boolean shareAllowed = true;
   private boolean shareMenuEnabled = true;
   /**
    * Flipped on each blinker tick so the time view alternates between visible and invisible.
    */
   private boolean blinkVisible = false;
   /**
    * Created with the activity on the main thread; posts dialog and toast work back there from the
    * track-info callbacks.
    */
   private final Handler handler = new Handler();
   private int rotation = -1;
   /**
    * Track index from the starting intent's AutoPlayTrack extra; the first of onServiceConnected
    * or refreshList to see it plays it and resets it to -1.
    */
   private int autoPlayTrack = -1;

   // Views
   private SeekBar seekBar;
   /**
    * Looked up lazily by setTimeText and used as the host for the blink effect and the position
    * updater.
    */
   private TextView timeCurrentView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;

   // Service connection
   private ServiceConnection playerConnection = new ServiceConnection()
   {
      // Keeps the bound service, refreshes the controls, restarts blinking when paused on this
      // playlist, then settles which playlist object the activity and the service share before
      // playing any track requested by the starting intent.
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service)
      {
         // Store a reference to the service.
         ServiceBinder svcObj = (ServiceBinder)service;
         audioService = (AudioService)svcObj.serviceRef.get();

         // Set before refreshPlaybackUi so that playTrack, called below, sees the service as bound
         // and does not bind a second time.
         serviceBound = true;

         // Set track name, duration, progress bar (does nothing if not available)
         refreshPlaybackUi();

         // If we're playing this playlist, start blinking if paused
         if(audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
         {
            if(blinker != null) blinker.start();
         }

         // Share the playlist with the service, or adopt the service's copy of the same playlist.
         if(playlist != null && audioService != null)
         {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service without a playlist, or with an empty one, takes this activity's playlist.
            if(servicePlaylist == null || servicePlaylist.size() == 0)
            {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoPlayOnLoad(false);
            }
            else if(playlist.isSamePlaylist(servicePlaylist))
            {
               // When the service already holds the same playlist, the activity adopts the
               // service's object and hands it to the adapter, so both sides point at one object
               // and its current index.
               playlist = servicePlaylist;
               audioService.playerType = 3;
               audioService.setAutoPlayOnLoad(false);

               // Update Adapter
               AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
               if(adapter != null) adapter.setPlaylist(servicePlaylist);
            }

            // Accommodate request from intent
            if(autoPlayTrack >= 0)
            {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
            }
            else if(autoPlayPending)
            {
               playTrack(0);
               autoPlayPending = false;
            }
         }
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
         // Only the flag is cleared; the audioService reference stays until onDestroy sets it to
         // null.
         serviceBound = false;
      }
   };

   // Audio cache service connection
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      // Once the cache service is bound, its files are set and a sync task is started to reconcile
      // the list with the cache.
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service)
      {
         ServiceBinder svcObj = (ServiceBinder)service;
         audioCacheService = (AudioCacheService)svcObj.serviceRef.get();

         cacheBound = true;

         audioCacheService.setCurrentFile("audio_cache.dat");
         audioCacheService.prefetch("Radio252636_cache.dat");
         cacheSyncTask = new CacheSyncTask();
         cacheSyncTask.activity = Radio252636.this;
         cacheSyncTask.execute();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
         cacheBound = false;
         // Cleared on an unexpected disconnect only; the unbind in onStop does not pass through
         // here.
         pendingConnection = null;
      }
   };

   // Animation/Blinking
   private BlinkTimer blinker = new BlinkTimer(new Runnable()
   {
      // Each tick swaps the time view's visibility, so a running blinker shows the time on
      // alternate ticks.
      @Override
      public void run()
      {
         if(timeCurrentView != null)
         {
            timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });

   // Progress bar
   private Runnable progressUpdater = new Runnable()
   {
      // Shows the service's position in the seek bar, when one exists, and in the time text, then
      // schedules itself again 1000 ms later while the service is still playing; once playback
      // stops it is not rescheduled, and onStop removes pending runs from both views.
      @Override
      public void run()
      {
         if(audioService != null)
         {
            if(seekBar != null)
            {
               int position = audioService.getCurrentPosition();
               // A position of -1 is shown as 0:00; the seek bar still gets -1, which ProgressBar
               // clamps to its minimum.
               if(position != -1)
               {
                  seekBar.setProgress(position);
                  setTimeText(TimeFormatter.format(position));
               }
               else
               {
                  seekBar.setProgress(position);
                  setTimeText("0:00");
               }

               if(audioService.isPlaying())
               {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }
            else
            {
               int position = audioService.getCurrentPosition();
               if(position != -1)
               {
                  setTimeText(TimeFormatter.format(position));
               }
               else
               {
                  setTimeText("0:00");
               }

               if(audioService.isPlaying())
               {
                  timeCurrentView.postDelayed(progressUpdater, 1000L);
               }
            }
         }
      }
   };

   /**
    * Builds the "listening to" share text for an item. With a title, metadata is appended in
    * parentheses: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)". A
    * shareable URI is appended after a space. Without a title only the URI is used; with neither,
    * or a null item, the resource string is formatted with an empty string.
    */
   private String buildShareText(AudioItem item)
   {
      // "Listening to ..."
      // Combine track title and album/artist/year if there are any
      String trackString = "";

      if(item != null)
      {
         String title = item.title;
         if(title != null && title.length() > 0)
         {
            // Get track info
            final String album = item.album;
            final String artist = item.artist;
            final String year = item.year;
            final boolean hasAlbum = (album != null && album.length() > 0);
            final boolean hasArtist = (artist != null && artist.length() > 0);
            final boolean hasYear = (year != null && year.length() > 0);

            // Append meta info if available
            String metaInfo = "";
            // The parenthesis is added only when at least one of album, artist or year is
            // non-empty; a title alone stays bare.
            if(hasAlbum || hasArtist || hasYear)
            {
               metaInfo = title + " (";
               if(hasAlbum)
               {
                  metaInfo += album;
                  if(hasArtist)
                  {
                     metaInfo += ", " + artist;
                     if(hasYear)
                     {
                        metaInfo += ", " + year;
                     }
                  }
                  else if(hasYear)
                  {
                     metaInfo += ", " + year;
                  }
               }
               else if(hasArtist)
               {
                  metaInfo += artist;
                  if(hasYear)
                  {
                     metaInfo += ", " + year;
                  }
               }
               else if(hasYear)
               {
                  metaInfo += year;
               }
               metaInfo += ")";
            }
            else
            {
               metaInfo = title;
            }

            // Add metaInfo to trackString
            if(item.hasShareableUri())
            {
               trackString = metaInfo + (metaInfo.length() > 0 ? " " : "") + item.uri;
            }
            else
            {
               trackString = metaInfo;
            }
         }
         else
         {
            String url = item.uri;
            if(url != null && url.length() > 0)
            {
               trackString = item.uri;
            }
         }
      }

      // The assembled track string is inserted into the listening_to resource format.
      String text = getString(R.string.listening_to, trackString);
      return text;
   }

   /**
    * Sets a ringtone once WRITE_EXTERNAL_STORAGE is granted. The ringtone type 1, 2 or 3 also
    * serves as the permission request code, so onRequestPermissionsResult can map the answer back
    * to a RingtoneManager type, while the playlist index waits in pendingResultCode.
    */
   private void setRingtoneAfterPermission(int ringtoneType, int index)
   {
      pendingRequestCode = ringtoneType;
      pendingResultCode = index;

      // Permission requirements during runtime on Android M+
      if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
         // When Android advises showing a rationale, the permission is requested only after the
         // user confirms the dialog.
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            // Show an explanation to the user *asynchronously*
            showConfirmDialog(getString(R.string.file_save_permission_request),
                              new DialogInterface.OnClickListener()
                              {
                                 @Override
                                 public void onClick(DialogInterface dialog, int button)
                                 {
                                    switch(button)
                                    {
                                       // The request code is the pending ringtone type stored
                                       // above.
                                       case DialogInterface.BUTTON_POSITIVE:
                                          // Get permission
                                          ActivityCompat.requestPermissions(Radio252636.this,
                                                                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                            pendingRequestCode);
                                          break;

                                       case DialogInterface.BUTTON_NEGATIVE:
                                       default:
                                          // Declining the dialog clears the pending request so a
                                          // later permission result cannot act on it.
                                          pendingRequestCode = -1;
                                          pendingResultCode = -1;
                                          break;
                                    }
                                 }
                              },
                              new DialogInterface.OnCancelListener()
                              {
                                 @Override
                                 public void onCancel(DialogInterface dialog)
                                 {
                                    pendingRequestCode = -1;
                                    pendingResultCode = -1;
                                 }
                              });
         }
         else
         {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                                              new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                              ringtoneType);
         }
      }
      else
      {
         // Do it now
         switch(ringtoneType)
         {
            // Type 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other
            // value does nothing.
            case 1: setRingtone(index, RingtoneManager.TYPE_RINGTONE); break;
            case 2: setRingtone(index, RingtoneManager.TYPE_NOTIFICATION); break;
            case 3: setRingtone(index, RingtoneManager.TYPE_ALARM); break;
         }
         // The permission was already granted, so the work ran synchronously and nothing stays
         // pending.
         pendingRequestCode = -1;
         pendingResultCode = -1;
      }
   }

   /**
    * The playlist is published through the manager's static current playlist before the SAVE
    * intent is sent, so the manager has it when it handles the intent; the result comes back as a
    * PLAYLIST_SAVED or ERROR broadcast.
    */
   private void savePlaylist()
   {
      Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio252636.PlaylistManager.action.SAVE", null, this, Radio252636_PlaylistManager.class);
      intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio252636_playlist.json");
      Radio252636_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Asks the manager to read the saved playlist file, passing maxAgeMS along; the answer arrives
    * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    */
   private void loadPlaylist(long maxAgeMS)
   {
      Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio252636.PlaylistManager.action.LOAD", null, this, Radio252636_PlaylistManager.class);
      intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio252636_playlist.json");
      intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
      startService(intent);
   }

   /**
    * Publishes an empty playlist shell with this activity's name, id, shuffle mode and repeat off,
    * then sends the ids of the four resource arrays so the manager fills it, saves it and
    * broadcasts PLAYLIST_EXPANDED. The receiver later restores the previous repeat mode. The
    * refresh indicator starts here.
    */
   private void expandPlaylist()
   {
      Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio252636.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio252636_PlaylistManager.class);
      Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
      playlistExpander.name = "Radio252636/radio_playlist_404187_432666_252636";
      playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
      playlistExpander.shuffleMode = getPlaylistMode();
      playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
      // The id is the activity's class name, the same value onCreate gives a playlist built from
      // resources.
      playlistExpander.id = getClass().getName();
      Radio252636_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
      intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252636_track_files);
      intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252636_track_titles);
      intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252636_track_descriptions);
      intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252636_track_types);
      intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio252636_playlist.json");
      intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      updateRefreshMenuItem();
   }

   /**
    * Synchronizes the given (newly loaded) playlist with the service's playlist and hands it to the service.
    */
   private void syncPlaylistWithService(Playlist newPlaylist)
   {
      if(audioService != null && newPlaylist != null)
      {
         Playlist servicePlaylist = audioService.getPlaylist();
         if(servicePlaylist != null)
         {
            Playlist.ensureInitialized();
            // The index is only carried over when the service's playlist differs from the
            // activity's current one.
            if(!servicePlaylist.isEqualTo(playlist))
            {
               // When the service plays some other playlist, the new playlist is not handed to it
               // at all.
               if(!servicePlaylist.isSamePlaylist(newPlaylist)) return;

               // Make the new playlist's current index point to the track the service is on.
               int serviceIndex = servicePlaylist.getCurrentIndex();
               // The service's index is trusted only when it points at the item the service
               // reports as current; otherwise the item is searched in the new playlist by
               // identity and then by URI, leaving -1 if neither matches.
               if(serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem()))
               {
                  AudioItem serviceItem = audioService.getCurrentItem();
                  if(serviceItem != null)
                  {
                     serviceIndex = newPlaylist.indexOf(serviceItem);
                     if(serviceIndex == -1) serviceIndex = newPlaylist.indexOfUri(serviceItem.uri);
                  }
                  else
                  {
                     serviceIndex = -1;
                  }
               }
               // An invalid index, such as -1, leaves the new playlist's current index unchanged.
               if(newPlaylist.isValidIndex(serviceIndex)) newPlaylist.setCurrentIndex(serviceIndex);
            }

            // Remember service state.
            newPlaylist.playbackState = audioService.getPlaybackState();
         }

         // Set playlist in service
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 3;
      }
   }

   /**
    * Creates the adapter on the first call and otherwise swaps in the current playlist, starts a
    * cache sync when the cache service is bound, restores the saved scroll position, and consumes
    * any pending auto-play request.
    */
   private void refreshList()
   {
      if(recyclerView == null) return;

      if(recyclerView.getAdapter() == null)
      {
         AudioListAdapter adapter = new AudioListAdapter(this,
                                                         this,
                                                         this,
                                                         playlist,
                                                         R.layout.audio_list_row_radio252636);
         recyclerView.setAdapter(adapter);
      }
      else
      {
         AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
         if(adapter != null) adapter.setPlaylist(playlist);
      }

      // Sync the entries' cache states with the cache service, when it is there
      if(audioCacheService != null)
      {
         // A new task is started on each call; the field then refers to the newest task, which is
         // the one onStop cancels.
         cacheSyncTask = new CacheSyncTask();
         cacheSyncTask.activity = this;
         cacheSyncTask.execute();
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if(prefs != null)
      {
         // listIndex is written by savePlaybackState; 0 when nothing was saved.
         int listIndex = prefs.getInt("listIndex", 0);
         if(layoutManager != null) layoutManager.scrollToPosition(listIndex);
      }

      // Start a requested track if the player is preparing, or paused on another playlist.
      if(playlist != null && audioService != null)
      {
         if(autoPlayTrack >= 0)
         {
            boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // A requested track starts only when the service is stopped, or paused on another
            // playlist, so current playback of this playlist is not interrupted.
            if(audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist))
            {
               playTrack(autoPlayTrack);
            }
            // The requested index is consumed even when it did not start playback.
            autoPlayTrack = -1;
         }
         else
         {
            // Returning here leaves autoPlayPending as it is, which is false in this case anyway.
            if(!autoPlayPending) return;

            boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if(audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist))
            {
               playTrack(0);
            }
         }
         autoPlayPending = false;
      }
   }

   /**
    * One Toast object is reused, so a new message replaces the text of the previous toast instead
    * of queuing another one; null or empty messages are ignored.
    */
   private void showToast(String message)
   {
      if(message != null && message.length() > 0)
      {
         if(toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         if(toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }

   private void showConfirmDialog(String message,
                                  DialogInterface.OnClickListener buttonCallback,
                                  DialogInterface.OnCancelListener cancelCallback)
   {
      // The same click listener serves both buttons and tells them apart by the button id it
      // receives.
      new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, buttonCallback)
            .setNegativeButton(android.R.string.cancel, buttonCallback)
            .setOnCancelListener(cancelCallback)
            .create()
            .show();
   }

   /**
    * True for a non-null URL that differs from the last failed one; a null URL gives false.
    */
   private boolean isNewHtml(String html)
   {
      return (html != null && html.equals(lastBadHtml) == false);
   }

   /**
    * With the menu item present its action view is expanded at once; otherwise progressWhenReady
    * makes onCreateOptionsMenu do it when the menu is built.
    */
   private void updateRefreshMenuItem()
   {
      if(refreshMenuItem != null)
      {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         progressWhenReady = false;
      }
      else
      {
         progressWhenReady = true;
      }
   }

   /**
    * The pending request is cleared too, so a later menu creation does not restart the indicator.
    */
   private void stopProgressAnimation()
   {
      if(refreshMenuItem != null)
      {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }

      progressWhenReady = false;
   }

   /**
    * Does nothing unless the service is playing this playlist. The title is set only while
    * trackTitleView is null, which playTrack arranges to force an update; the time text is set and
    * the position updater scheduled while playing.
    */
   private void refreshPlaybackUi()
   {
      if(audioService != null && isPlayingThisPlaylist())
      {
         if(audioService.hasTrack())
         {
            if(trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());

            int position = audioService.getCurrentPosition();
            // A position of -1 means none is known and shows as 0:00.
            String sposition = (position != -1 ? TimeFormatter.format(position) : "0:00");
            setTimeText(sposition);

            if(audioService.isPlaying())
            {
               if(timeCurrentView != null)
               {
                  timeCurrentView.postDelayed(progressUpdater, 1000L);
               }
            }
         }
         else
         {
            setTimeText("0:00");
         }

         // Update Play/Pause buttons
         updatePlayPauseButtons(audioService.isPlaying());
      }
   }

   /**
    * statusText is updated even when the title view cannot be found, so it still reaches the
    * instance state.
    */
   private void setTrackTitle(String text)
   {
      statusText = text;

      if(trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
      if(trackTitleView != null) trackTitleView.setText(text);
   }

   private void setTimeText(String text)
   {
      if(timeCurrentView == null) timeCurrentView = (TextView)findViewById(R.id.time_current);
      if(timeCurrentView != null)
      {
         timeCurrentView.setText(text);
      }
   }

   /**
    * False whenever the service or the playlist is missing, so every caller can use it as a null
    * guard for both.
    */
   private boolean isPlayingThisPlaylist()
   {
      return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
   }

   /**
    * The mode is written to both the activity's and the service's playlist objects, so they agree
    * even when they are different objects, and is stored under PLAYLIST_MODE in the shared audio
    * preferences.
    */
   private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
   {
      if(playlist != null) playlist.shuffleMode = mode;

      Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
      if(servicePlaylist != null) servicePlaylist.shuffleMode = mode;

      SharedPreferences prefs = getAudioPreferences();
      if(prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null)
         {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0)
      {
         showToast(message);
      }
   }

   /**
    * Resolution order: the name saved in preferences, then the activity's playlist, then the
    * service, then SEQUENTIAL. A saved name that is not a ShuffleMode constant is caught and
    * treated as missing.
    */
   private Playlist.ShuffleMode getPlaylistMode()
   {
      Playlist.ShuffleMode mode = null;

      SharedPreferences prefs = getAudioPreferences();
      String savedMode = (prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null);
      if(savedMode != null)
      {
         try
         {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
         }
         catch(IllegalArgumentException e)
         {
            mode = null;
         }
      }

      if(mode == null)
      {
         if(playlist != null)
         {
            return playlist.shuffleMode;
         }
         if(audioService != null)
         {
            return audioService.getShuffleMode();
         }
         mode = Playlist.ShuffleMode.SEQUENTIAL;
      }

      return mode;
   }

   /**
    * The service is updated through its setter and the activity's playlist directly; the mode is
    * stored under REPEAT_MODE and the message, when non-empty, is shown as a toast.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message)
   {
      if(audioService != null) audioService.setRepeatMode(mode);
      if(playlist != null) playlist.repeatMode = mode;

      SharedPreferences prefs = getAudioPreferences();
      if(prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null)
         {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0)
      {
         showToast(message);
      }
   }

   private static Playlist.RepeatMode RepeatModeOff()
   {
      return Playlist.RepeatMode.OFF;
   }

   /**
    * Request that the audio service switch to the specified track of this activity's playlist.
    *
    * @param index the item index in the activity's playlist
    */
   private void playTrack(int index)
   {
      // The index is set before the playlist is handed to the service, so the service receives it
      // with the chosen track current.
      if(playlist != null) playlist.setCurrentIndex(index);

      // Get AudioItem from playlist
      AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
      // The item comes from the adapter; with no adapter, no item or no service nothing is sent,
      // though the playlist's index has already moved.
      AudioItem item = (adapter != null ? adapter.getItem(index) : null);
      if(item != null && audioService != null)
      {
         // Set playlist in player and request that it start playing
         audioService.setPlaylist(playlist);
         audioService.playerType = 3;
         audioService.setAutoPlayOnLoad(false);

         // The play intent goes to the service's own class with the track index as an extra.
         Intent playTrackIntent = new Intent(audioService.getPlayAction(), null, Radio252636.this, audioService.getClass());
         playTrackIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", index);
         startService(playTrackIntent);
         trackTitleView = null;        // lets refreshPlaybackUi() update the title

         // When not yet bound, the same intent is used to bind, and onServiceConnected then
         // refreshes the controls.
         if(!serviceBound)
         {
            serviceBindRequested = true;
            bindService(playTrackIntent, playerConnection, Context.BIND_AUTO_CREATE);
         }
         else
         {
            refreshPlaybackUi();
         }
      }
   }

   /**
    * Shows the pause button while this playlist is playing, the play button otherwise.
    * @param isPlaying whether the service is playing
    */
   private void updatePlayPauseButtons(boolean isPlaying)
   {
      // A playing service shows the pause button only when it is playing this activity's playlist;
      // for any other playlist the play button stays visible.
      boolean isPlayingView = (isPlaying && isPlayingThisPlaylist());

      // Play button
      if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
      if(playButton != null)
      {
         if(isPlayingView) playButton.setVisibility(View.GONE); else playButton.setVisibility(View.VISIBLE);
      }

      // Pause button
      if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
      if(pauseButton != null)
      {
         if(isPlayingView) pauseButton.setVisibility(View.VISIBLE); else pauseButton.setVisibility(View.GONE);
      }
   }

   /**
    * Checks in order that external storage is mounted, that a playlist and a valid item exist,
    * that the item is not a live stream and, for the ringtone type, that the device has telephony.
    * It then asks SetRingtoneService to apply the item with the playlist folder; every failed
    * check shows a toast.
    */
   private void setRingtone(int index, int ringtoneType) {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         if (playlist != null) {
            AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
            if (item != null) {
               if (item.type.isLiveStream()) {
                  // Unable to set ringtone on live stream
                  String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                  Toast.makeText(this, message, Toast.LENGTH_LONG).show();
               } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                  // Do we have a telephony service?
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               } else {
                  Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                  setRingtoneIntent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_ITEM", item);
                  setRingtoneIntent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  setRingtoneIntent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  startService(setRingtoneIntent);
               }
            } else {
               // Unable to get the selected item
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            // No playlist
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         // No external storage
         String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
         Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Any type other than the three RingtoneManager constants throws IllegalArgumentException.
    */
   private String getRingtoneTypeName(int ringtoneType) {
      int typeId = 0;
      switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
         typeId = R.string.ringtone;
         break;
      case RingtoneManager.TYPE_NOTIFICATION:
         typeId = R.string.notification_sound;
         break;
      case RingtoneManager.TYPE_ALARM:
         typeId = R.string.alarm_sound;
         break;
      default:
         throw new java.lang.IllegalArgumentException("Invalid type: " + ringtoneType);
      }

      return getString(typeId);
   }

   private static String getEventName()
   {
      // Lower-casing the literal gives "radio_event".
      return "Radio".toLowerCase() + "_event";
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Radio252636_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Radio";
   }

   @Override
   protected boolean isParentReachable()
   {
      // Delegates to the shared parentChecker with this activity and the literal "material".
      return parentChecker.isReachable(this, "material");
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
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
      // When writing is now allowed the pending ringtone request is resumed, which may still ask
      // for the storage permission; otherwise it is dropped.
      if(requestCode == 50)
      {
         // Result is from Settings. Are we allowed now?
         boolean isAllowed = canWriteSettings();

         if(isAllowed)
         {
            if(pendingRequestCode != -1 && pendingResultCode != -1)
            {
               setRingtoneAfterPermission(pendingRequestCode, pendingResultCode);
            }
         }
         else
         {
            pendingRequestCode = -1;
            pendingResultCode = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   /**
    * Before Android M no runtime check applies, so the result is true.
    */
   private boolean canWriteSettings()
   {
      boolean canWriteSettings = true;

      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         canWriteSettings = Settings.System.canWrite(this);
      }

      return canWriteSettings;
   }

   /**
    * Only PHONE_TYPE_NONE counts as no telephony; a device without the telephony service is
    * treated as having it.
    */
   private boolean hasTelephony()
   {
      TelephonyManager telephonyService = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

      if(telephonyService != null)
      {
         switch(telephonyService.getPhoneType())
         {
            case TelephonyManager.PHONE_TYPE_NONE:
               return false;
            default:
               return true;
         }
      }

      // No telephony service available: treated as having telephony.
      return true;
   }

   /**
    * Stores the request, then explains why and, on confirmation, opens the system write-settings
    * page; the outcome returns through onActivityResult with code 50.
    */
   private void requestWriteSettingsPermission(final int ringtoneType, final int index)
   {
      pendingRequestCode = ringtoneType;
      pendingResultCode = index;

      // Show an explanation to the user *asynchronously*
      showConfirmDialog(getString(R.string.write_settings_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                           @Override
                           public void onClick(DialogInterface dialog, int button)
                           {
                              switch(button)
                              {
                                 case DialogInterface.BUTTON_POSITIVE:
                                 {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    // The package URI opens the settings page of this app instead
                                    // of the general list.
                                    intent.setData(Uri.parse("package:com.dorvavia.Disco.Radio"));
                                    startActivityForResult(intent, 50);
                                    break;
                                 }

                                 case DialogInterface.BUTTON_NEGATIVE:
                                 default:
                                    pendingRequestCode = -1;
                                    pendingResultCode = -1;
                                    break;
                              }
                           }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                           @Override
                           public void onCancel(DialogInterface dialog)
                           {
                              pendingRequestCode = -1;
                              pendingResultCode = -1;
                           }
                        });
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      // The share item is kept as an always-visible action with an icon, or removed when sharing
      // is disabled.
      inflater.inflate(R.menu.radio_list_options_menu, menu);

      if(shareMenuEnabled)
      {
         // Keep the share button always visible
         MenuItem shareItem = menu.findItem(R.id.share);
         if(shareItem != null)
         {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(shareItem != null)
            {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }

      // Do not show Refresh button unless requested
      if(needRefreshAction)
      {
         // The reference is kept so updateRefreshMenuItem and stopProgressAnimation can drive its
         // action view, and a request made before the menu existed is applied now.
         refreshMenuItem = menu.findItem(R.id.refresh);
         if(progressWhenReady) updateRefreshMenuItem();
      }
      else
      {
         // Without the refresh action the reference is cleared, so later indicator requests are
         // deferred instead of acting on a removed item.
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
      // Handle item selection
      boolean handled = false;

      switch(item.getItemId())
      {
         case R.id.goto_current_track:   // Go to current track
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

         case R.id.refresh:
            // The scroll position and playback state are saved before expanding, so refreshList
            // can restore the position once the new playlist arrives.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

         case R.id.repeat_mode_all:                // All songs
            // Each repeat item needs a playlist and passes no message, so no toast is shown.
            if(playlist != null)
            {
               Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
               setRepeatMode(mode, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_off:                // Turn off repeat mode
            if(playlist != null)
            {
               Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
               setRepeatMode(mode, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_single:             // This song
            if(playlist != null)
            {
               Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
               setRepeatMode(mode, null);
               handled = true;
            }
            break;

         case R.id.share:
         {
            String text = "";

            // Share text prefers the service's now-playing text, excluding the no-track
            // placeholder, plus the current item's shareable URI; then the playlist's current
            // item; and, when both give nothing, the station name.
            if(audioService != null && audioService.hasTrack())
            {
               String title = audioService.getNowPlayingText();
               if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
               {
                  text = getString(R.string.listening_to, title);
               }

               // Append URL if it's a stream
               AudioItem currentItem = audioService.getCurrentItem();
               if(currentItem != null && currentItem.hasShareableUri())
               {
                  if(text.length() > 0) text += " ";
                  text += currentItem.uri;
               }
            }
            else if(playlist != null && playlist.getCurrentIndex() != -1)
            {
               text = buildShareText(playlist.getCurrentItem());
            }

            // If no text, set it to "listening to station.."
            if(text.length() == 0)
            {
               text = getString(R.string.listening_to, StationNames.getName(this, shareSource));
            }

            // Make intent and broadcast it
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            handled = true;
            break;
         }

         case R.id.shuffle_mode_off:               // Turn off shuffle mode
         {
            // The shuffle items leave handled false, so the item is also passed to the superclass
            // after the mode changes.
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            setPlaylistMode(mode, null);
            handled = false;
            break;
         }

         case R.id.shuffle_mode_on:                // Turn on shuffle mode
         {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            setPlaylistMode(mode, null);
            handled = false;
            break;
         }

         // Stopping needs a bound service; the item counts as handled either way.
         case R.id.stop:                 // Stop button
            if(audioService != null)
            {
               startService(new Intent(audioService.getStopAction(),
                                       null,
                                       Radio252636.this,
                                       audioService.getClass()));
            }
            handled = true;
            break;

         default:
            break;
      }

      return (handled ? true : super.onOptionsItemSelected(item));
   }

   /**
    * Stores the first fully visible row, or 0 when none is, and, with a playlist, its playback
    * state name and current index; nothing is saved while layoutManager is null.
    */
   private void savePlaybackState()
   {
      // Save list position
      if(layoutManager != null)
      {
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if(listIndex == -1) listIndex = 0;

         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if(prefs != null)
         {
            SharedPreferences.Editor ed = prefs.edit();
            if(ed != null)
            {
               ed.putInt("listIndex", listIndex);
               if(playlist != null)
               {
                  ed.putString("playerState", playlist.playbackState.name());
                  ed.putInt("currentTrack", playlist.getCurrentIndex());
               }
               ed.commit();
            }
         }
      }
   }

   @Override
   protected void onPause()
   {
      super.onPause();

      savePlaybackState();

      // Reset here and set again in onRetainCustomNonConfigurationInstance when the activity is
      // kept across a configuration change.
      retainingInstance = false;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      // Dialog 2 fills the inflated track-info view: the title falls back to a placeholder, and
      // each of artist, album, year, stream info and description hides its heading, line and text
      // when its value is empty.
      if(id == 2 /*DIALOG_TRACK_INFO*/)
      {
         if(showingTrackInfo && trackInfoView != null)
         {
            TextView view;
            View headingView;
            View lineView;

            // Set title
            view = (TextView)trackInfoView.findViewById(R.id.title_text);
            // A null or empty title shows the no-title resource string instead.
            if(view != null) view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

            // Artist
            headingView = trackInfoView.findViewById(R.id.artist_heading);
            lineView = trackInfoView.findViewById(R.id.artist_line);
            view = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if(trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
               if(headingView != null) headingView.setVisibility(View.VISIBLE);
               if(lineView != null) lineView.setVisibility(View.VISIBLE);
               if(view != null)
               {
                  view.setText(trackInfoArtist);
                  view.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if(headingView != null) headingView.setVisibility(View.GONE);
               if(lineView != null) lineView.setVisibility(View.GONE);
               if(view != null) view.setVisibility(View.GONE);
            }

            // Album
            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            view = (TextView)trackInfoView.findViewById(R.id.album_text);
            if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
               if(headingView != null) headingView.setVisibility(View.VISIBLE);
               if(lineView != null) lineView.setVisibility(View.VISIBLE);
               if(view != null)
               {
                  view.setText(trackInfoAlbum);
                  view.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if(headingView != null) headingView.setVisibility(View.GONE);
               if(lineView != null) lineView.setVisibility(View.GONE);
               if(view != null) view.setVisibility(View.GONE);
            }

            // Year
            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            view = (TextView)trackInfoView.findViewById(R.id.year_text);
            if(trackInfoYear != null && trackInfoYear.length() > 0)
            {
               if(headingView != null) headingView.setVisibility(View.VISIBLE);
               if(lineView != null) lineView.setVisibility(View.VISIBLE);
               if(view != null)
               {
                  view.setText(trackInfoYear);
                  view.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if(headingView != null) headingView.setVisibility(View.GONE);
               if(lineView != null) lineView.setVisibility(View.GONE);
               if(view != null) view.setVisibility(View.GONE);
            }

            // Shoutcast info
            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
               if(headingView != null) headingView.setVisibility(View.VISIBLE);
               if(lineView != null) lineView.setVisibility(View.VISIBLE);
               if(view != null)
               {
                  view.setText(trackInfoShoutcast);
                  view.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if(headingView != null) headingView.setVisibility(View.GONE);
               if(lineView != null) lineView.setVisibility(View.GONE);
               if(view != null) view.setVisibility(View.GONE);
            }

            // Description
            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            view = (TextView)trackInfoView.findViewById(R.id.description_text);
            if(trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
               if(headingView != null) headingView.setVisibility(View.VISIBLE);
               if(lineView != null) lineView.setVisibility(View.VISIBLE);
               if(view != null)
               {
                  view.setText(trackInfoDescription);
                  view.setVisibility(View.VISIBLE);

                  // Restore scroll position
                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if(scrollView != null)
                  {
                     // The scroll is posted so it runs after the text has been laid out; scrolling
                     // earlier would use the old content height.
                     scrollView.post(new Runnable()
                     {
                        @Override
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
               if(headingView != null) headingView.setVisibility(View.GONE);
               if(lineView != null) lineView.setVisibility(View.GONE);
               if(view != null) view.setVisibility(View.GONE);
            }
         }
      }
      else if(id == 3 /*DIALOG_TRACK_INFO_LOADING*/)
      {
         // Start task
         final AudioItem item = pendingAudioItem;
         if(item != null)
         {
            if(item.type.isLiveStream())
            {
               // A URL that failed before is not looked up again; the dialog shows the title and
               // description with empty stream info.
               if(isNewHtml(item.uri))
               {
                  pendingAudioItem = item;
                  StreamInfoTask.ResultListener callback = new StreamInfoTask.ResultListener()
                  {
                     @Override
                     public void onResult(StreamInfo info)
                     {
                        showTrackInfo(item, info);
                     }

                     @Override
                     public void onError(String url, int code)
                     {
                        // Only codes -3 and -1 keep the url in lastBadHtml.
                        if(code == StreamInfoTask.ERROR_NO_SERVER || code == StreamInfoTask.ERROR_NOT_STATS_PAGE)
                        {
                           lastBadHtml = url;
                        }
                     }
                  };

                  StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                  trackInfoTask = streamInfoTask;
                  // The task and the pending item stay set until a result arrives or the dialog is
                  // cancelled.
                  streamInfoTask.execute(new String[] {item.uri});
               }
               else
               {
                  // Disregard HTML if it did not change since last attempt
                  showTrackInfo(item, StreamInfo.empty());
               }
            }
            else
            {
               pendingAudioItem = item;
               // Used by both file loaders; it closes the loading dialog and opens the track-info
               // dialog with the file's tags.
               TrackInfoCallback callback = new TrackInfoCallback()
               {
                  @Override
                  public void onTrackInfo(TrackInfo info)
                  {
                     // The file's tags fill artist, album and year; tags that could not be read
                     // (null) leave them blank.
                     trackInfoTask = null;
                     pendingAudioItem = null;
                     removeDialog(3);
                     trackInfoTitle = item.title;
                     trackInfoArtist = info != null ? info.artist : "";
                     trackInfoAlbum = info != null ? info.album : "";
                     trackInfoYear = info != null ? info.year : "";
                     trackInfoShoutcast = "";
                     trackInfoDescription = item.description;
                     trackInfoScrollY = 0;
                     showingTrackInfo = true;
                     showDialog(2);
                  }
               };

               // Asset paths are joined with the playlist folder when it is non-empty, for example
               // folder "music" and item "a.mp3" give "music/a.mp3".
               if(item.isAsset())
               {
                  // Read metadata from the file in the APK's assets
                  MetadataLoader metadataLoader = new MetadataLoader(callback);
                  trackInfoTask = metadataLoader;
                  try
                  {
                     String itemUrl = item.uri;
                     String folder = (playlist != null ? playlist.folder : null);
                     String filePath = (folder != null && !"".equals(folder) ? folder + "/" + itemUrl : itemUrl);
                     // openFd throws IOException for a missing asset or one stored compressed in
                     // the package.
                     metadataLoader.execute(new AssetFileDescriptor[] {getAssets().openFd(filePath)});
                  }
                  catch(IOException xx)
                  {
                     xx.printStackTrace();

                     trackInfoTask = null;
                     pendingAudioItem = null;
                     // Posted to the handler, so removing the dialog runs in a later main-thread
                     // turn after the current showDialog call returns.
                     if(handler != null) handler.post(new Runnable()
                     {
                        @Override
                        public void run()
                        {
                           removeDialog(3);
                           Toast.makeText(Radio252636.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                     });
                  }
               }
               else
               {
                  // Items that are neither live streams nor assets are read by FileInfoTask from
                  // their URI.
                  FileInfoTask infoTask = new FileInfoTask(callback);
                  trackInfoTask = infoTask;
                  infoTask.execute(new String[] {item.uri});
               }
            }
         }
         else
         {
            // Close dialog, show error toast
            if(handler != null) handler.post(new Runnable()
            {
               @Override
               public void run()
               {
                  removeDialog(3);
                  Toast.makeText(Radio252636.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
            });
         }
      }
   }

   /**
    * Clears the task and pending item at once, then posts the dialog swap to the main thread,
    * since the stream info callback reaches it from the task.
    */
   private void showTrackInfo(final AudioItem item, final StreamInfo info)
   {
      trackInfoTask = null;
      pendingAudioItem = null;
      if(handler != null) handler.post(new Runnable()
      {
         @Override
         public void run()
         {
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
    * StreamInfo.empty() is compared by reference, so only that exact instance counts as no info;
    * otherwise the title gets the song title and the stream text is built from the status and
    * listener counts.
    */
   private void setTrackInfo(AudioItem item, StreamInfo info)
   {
      String shoutcastInfo;
      if(info != null && info != StreamInfo.empty())
      {
         String divider = System.getProperty("line.separator");
         // The stream's song title goes under the title after a blank line. For example, with
         // title "Song", song title "Live" and a "\n" separator, the result is "Song\n\nLive". An
         // empty song title leaves just the title.
         trackInfoTitle = (info.getSongTitle().length() > 0 ? item.title + divider + divider + info.getSongTitle() : item.title);
         // A status of 0 reads as offline and any other value as online; the lines are joined with
         // the platform line separator.
         shoutcastInfo =
               (getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + divider +
                     getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + divider +
                     getString(R.string.metadata_peak_listeners, info.peakListeners) + divider +
                     getString(R.string.metadata_max_listeners, info.maxListeners) + divider +
                     getString(R.string.metadata_bitrate, info.bitrate));
      }
      else
      {
         trackInfoTitle = item.title;
         shoutcastInfo = "";
      }

      trackInfoShoutcast = shoutcastInfo;
      // Streams have no tags, so artist, album and year are blanked and their dialog rows hidden.
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   @Override
   protected Dialog onCreateDialog(int id)
   {
      ProgressDialog pdialog;     // reusable progress dialog

      switch(id)
      {
         case 2 /*DIALOG_TRACK_INFO*/:
            // A new view is inflated whenever dialog 2 is created, replacing the one
            // onPrepareDialog and onSaveInstanceState read from.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            return new AlertDialog.Builder(this)
                  .setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                  {
                     @Override
                     public void onClick(DialogInterface dialog, int which)
                     {
                        showingTrackInfo = false;
                     }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener()
                  {
                     @Override
                     public void onCancel(DialogInterface dialog)
                     {
                        showingTrackInfo = false;
                     }
                  })
                  .create();

         case 3 /*DIALOG_TRACK_INFO_LOADING*/:
            pdialog = new ProgressDialog(this);
            pdialog.setMessage(getString(R.string.getting_track_info));
            pdialog.setIndeterminate(true);

            pdialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  // Cancelling the progress dialog stops the running task and drops the pending
                  // item; with no task running the dialog is just dismissed.
                  if(trackInfoTask != null)
                  {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingAudioItem = null;
                     removeDialog(3);
                  }
               }
            });
            return pdialog;

         default:
            return super.onCreateDialog(id);
      }
   }

   private SharedPreferences getAudioPreferences()
   {
      // Preferences under a fixed name outside this activity's own preferences, holding
      // PLAYLIST_MODE and REPEAT_MODE.
      return getSharedPreferences("com.dorvavia.Disco.Radio.AudioActivity", MODE_PRIVATE);
   }

   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      // The menu item id carries the playlist index and the group id the action, as added in
      // onCreateItemContextMenu; an id of -1 goes to the superclass.
      int index = item.getItemId();
      if(index == -1) return super.onContextItemSelected(item);

      switch(item.getGroupId())
      {
         case 1: // ringtone
            // Each ringtone group needs its allowed flag. Without the write-settings permission
            // the user is sent to grant it first, and setRingtoneAfterPermission then handles the
            // storage permission.
            if(ringtoneAllowed)
            {
               // Permission requirements during runtime on Android M+
               if(canWriteSettings())
               {
                  setRingtoneAfterPermission(1, index);
               }
               else
               {
                  requestWriteSettingsPermission(1, index);
               }
            }
            break;

         case 2: // notification sound
            if(notificationAllowed)
            {
               // Permission requirements during runtime on Android M+
               if(canWriteSettings())
               {
                  setRingtoneAfterPermission(2, index);
               }
               else
               {
                  requestWriteSettingsPermission(2, index);
               }
            }
            break;

         case 3: // alarm sound
            if(alarmAllowed)
            {
               // Permission requirements during runtime on Android M+
               if(canWriteSettings())
               {
                  setRingtoneAfterPermission(3, index);
               }
               else
               {
                  requestWriteSettingsPermission(3, index);
               }
            }
            break;

         case 4: // share
            // A missing item or playlist shows an error toast and no share activity is started.
            if(shareAllowed)
            {
               Intent shareIntent = null;
               if(playlist != null)
               {
                  AudioItem clickedItem = playlist.getItem(index);
                  if(clickedItem != null)
                  {
                     // Get text
                     String text = buildShareText(clickedItem);
                     if(text.length() == 0)
                     {
                        text = getString(R.string.listening_to, StationNames.getName(this, shareSource));
                     }

                     // Make intent and broadcast it
                     shareIntent = new Intent(Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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

               // Start activity if share intent is available
               if(shareIntent != null)
               {
                  startActivity(shareIntent);
               }
            }
            break;

         case 6: // track info
         {
            if(playlist != null)
            {
               AudioItem clickedItem = playlist.getItem(index);
               if(clickedItem != null)
               {
                  clickedItem.type.isLiveStream();
                  pendingAudioItem = clickedItem;
                  // onPrepareDialog for dialog 3 reads pendingAudioItem and starts the lookup.
                  showDialog(3); // task is started from onPrepareDialog
               }
            }
            break;
         }

         // Builds a PendingIntent that plays this index on AudioService, carrying the player type,
         // playlist id, manager prefix, title and a nested PendingIntent that reloads the saved
         // playlist, and hands it to the cache service as the play-after-download intent.
         case 11: // download and play
            if(playlist != null)
            {
               AudioItem clickedItem = playlist.getItem(index);
               if(clickedItem != null && clickedItem.isDownloadable() && !clickedItem.type.isLiveStream())
               {
                  // A fresh request code per PendingIntent keeps Android from treating it as the
                  // same PendingIntent as an earlier one.
                  int requestCode = IdGenerator.next();

                  Playlist playlist = this.playlist;
                  String title = clickedItem.title;
                  Intent playIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", index);
                  playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
                  if(playlist != null) playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_ID", playlist.id);
                  playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio252636_PlaylistManager.getActionPrefix());
                  if(title != null && !title.isEmpty()) playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TITLE", title);
                  Intent loadIntent = Radio252636_PlaylistManager.createLoadIntent(this, "Radio252636_playlist.json");
                  playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                  PendingIntent playPending = PendingIntent.getService(this, requestCode, playIntent, 0);
                  if(playPending == null)
                  {
                     // Unable to start audio service
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     // Returns at once after the failure toast, skipping the cache request.
                     return true;
                  }

                  if(audioCacheService != null)
                  {
                     audioCacheService.download(clickedItem.uri, false, true, playPending);
                  }
                  else
                  {
                     Intent cacheIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     cacheIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", clickedItem.uri);
                     cacheIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", true);
                     cacheIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT", playPending);
                     startService(cacheIntent);
                  }

                  getEventName();
                  getActivityTitleForAnalytics();
               }
            }
            break;

         case 12: // download
            if(playlist != null)
            {
               AudioItem clickedItem = playlist.getItem(index);
               // Only downloadable items that are not live streams are enqueued; anything else is
               // ignored without a message.
               if(clickedItem != null && clickedItem.isDownloadable() && !clickedItem.type.isLiveStream())
               {
                  if(audioCacheService != null)
                  {
                     audioCacheService.enqueueDownload(clickedItem.uri);
                  }
                  else
                  {
                     Intent cacheIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     cacheIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", clickedItem.uri);
                     cacheIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false);
                     startService(cacheIntent);
                  }
               }
            }
            break;

         case 13: // cancel download
            // Cancelling needs the bound cache service; without it nothing happens.
            if(playlist != null && audioCacheService != null)
            {
               AudioItem clickedItem = playlist.getItem(index);
               if(clickedItem != null)
               {
                  audioCacheService.cancelDownload(clickedItem.uri);
               }
            }
            break;

         case 14:
         case 15:
            // Groups 14 and 15 both start playback of the item, the same as a row click.
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
            break;

         case 16: // pause
            // Pause and stop apply only when the item is the current track of the service's
            // playlist, which must be this playlist.
            if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
            {
               audioService.playerType = 3;
               audioService.setAutoPlayOnLoad(false);

               startService(new Intent(audioService.getPauseAction(),
                                       null,
                                       Radio252636.this,
                                       audioService.getClass()));
            }
            break;

         case 17: // stop
            if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
            {
               audioService.playerType = 3;
               audioService.setAutoPlayOnLoad(false);

               startService(new Intent(audioService.getStopAction(),
                                       null,
                                       Radio252636.this,
                                       audioService.getClass()));
            }
            break;

         case 18: // clear progress
         {
            if(audioService != null && playlist != null)
            {
               boolean progressReset = false;
               // For the track currently in the service, the player is restarted with replay and
               // its stored progress reset; any other item only has its progress reset, which
               // needs the cache service.
               if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
               {
                  // Stop the player if it's playing this track
                  audioService.playerType = 3;
                  audioService.setAutoPlayOnLoad(false);
                  audioService.replay();
                  if(audioCacheService != null) audioCacheService.setItemProgress(playlist.getUri(index), 0);
                  progressReset = true;
               }
               else if(audioCacheService != null)
               {
                  audioCacheService.setItemProgress(playlist.getUri(index), 0);
                  progressReset = true;
               }
               // The list is redrawn only when some progress was reset.
               if(progressReset)
               {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if(adapter != null) adapter.notifyDataSetChanged();
               }
            }
            break;
         }

         case 19: // delete download
         {
            if(playlist != null)
            {
               AudioItem clickedItem = playlist.getItem(index);
               if(clickedItem != null)
               {
                  if(audioCacheService != null)
                  {
                     audioCacheService.deleteItem(clickedItem.uri);
                  }
                  else
                  {
                     Intent cacheIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     cacheIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", clickedItem.uri);
                     startService(cacheIntent);
                  }
               }
            }
            break;
         }

         default:
            return super.onContextItemSelected(item);
      }

      // Every matched group reports the item as handled, even when a flag or check prevented the
      // action.
      return true;
   }

   @Override
   public void onClick(View view)
   {
      if(view == null) return;

      switch(view.getId())
      {
         // Play sends this playlist to the service first and starts its current index, or 0
         // without a playlist.
         case R.id.play:
            // Start playback, send this playlist to the service first
            if(audioService != null)
            {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;

               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
               intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
               startService(intent);

               getEventName();
               getActivityTitleForAnalytics();
            }
            break;

         case R.id.pause:       // Pause button
            if(audioService != null)
            {
               startService(new Intent(audioService.getPauseAction(),
                                       null,
                                       Radio252636.this,
                                       audioService.getClass()));
            }
            break;

         case R.id.stop:     // Stop button
            if(audioService != null)
            {
               startService(new Intent(audioService.getStopAction(),
                                       null,
                                       Radio252636.this,
                                       audioService.getClass()));
            }
            break;

         case R.id.prev:        // Previous button
            // While the service plays this playlist, previous and next go through the service;
            // otherwise only the local playlist index moves and the list is redrawn.
            if(isPlayingThisPlaylist())
            {
               startService(new Intent(audioService.getPreviousAction(),
                                       null,
                                       Radio252636.this,
                                       audioService.getClass()));
            }
            else
            {
               // Prev/Next only moves the playlist, doesn't play it.
               if(playlist != null)
               {
                  playlist.previous();
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if(adapter != null) adapter.notifyDataSetChanged();
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
            break;

         case R.id.next:        // Next button
            if(isPlayingThisPlaylist())
            {
               startService(new Intent(audioService.getNextAction(),
                                       null,
                                       Radio252636.this,
                                       audioService.getClass()));
            }
            else
            {
               // Prev/Next only moves the playlist, doesn't play it.
               if(playlist != null)
               {
                  playlist.next(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if(adapter != null) adapter.notifyDataSetChanged();
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
            break;

         case R.id.indicator_repeat:
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each; a
            // missing playlist or mode counts as OFF.
            Playlist.RepeatMode rmode = (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatModeOff());
            switch(rmode)
            {
               case OFF:
                  // Repeat current song
                  rmode = Playlist.RepeatMode.ONE_TRACK;
                  setRepeatMode(rmode, getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  // Repeat all songs
                  rmode = Playlist.RepeatMode.ALL_TRACKS;
                  setRepeatMode(rmode, getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  // Repeat off
                  rmode = Playlist.RepeatMode.OFF;
                  setRepeatMode(rmode, getString(R.string.repeat_is_off));
                  break;
               default:
                  break;
            }
            break;

         case R.id.indicator_shuffle:
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
            // switches to SEQUENTIAL.
            Playlist.ShuffleMode smode = getPlaylistMode();
            if(smode == Playlist.ShuffleMode.SEQUENTIAL)
            {
               smode = Playlist.ShuffleMode.SHUFFLE;
               setPlaylistMode(smode, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
               smode = Playlist.ShuffleMode.SEQUENTIAL;
               setPlaylistMode(smode, getString(R.string.audio_shuffle_is_off));
            }
            break;
      }
   }

   /**
    * Called when a playlist item is clicked.
    * @param itemIndex
    */
   @Override
   public void onItemClick(int itemIndex)
   {
      // Negative indexes, which do not name a row, are ignored.
      if(itemIndex < 0) return;
      playTrack(itemIndex);
      getEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Called when a playlist item is long-clicked.
    * Group1: ringtone, Group2: notification sound, Group3: alarm sound, Group4: share, Group6: track info
    * @param menu
    * @param itemIndex
    */
   @Override
   public void onCreateItemContextMenu(ContextMenu menu, int itemIndex)
   {
      // Create menu
      if(playlist != null && playlist.isValidIndex(itemIndex))
      {
         final AudioItem item = playlist.getItem(itemIndex);

         if(item != null)
         {
            // Menu Title
            menu.setHeaderTitle(item.title);

            // Track info
            menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // Group 1: Ringtone
         if(ringtoneAllowed && hasTelephony()) menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);

         // Group 2: Notification Sound
         if(notificationAllowed) menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);

         // Group 3: Alarm Sound
         if(alarmAllowed) menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);

         // Group 4: Share
         if(shareAllowed) menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      // The layout is set by the superclass before the views below are looked up.
      super.onCreate(savedInstanceState);

      this.broadcastManager = LocalBroadcastManager.getInstance(this);

      // Set window title
      setToolbarTitle(R.string.Radio252636_activity_title);

      // Inflate player controls
      ViewStub playerControlsViewStub = (ViewStub)findViewById(R.id.music_controls);
      // The controls stub is inflated before the play, pause and stop buttons are looked up, as
      // they come from the inflated layout.
      if(playerControlsViewStub != null)
      {
         playerControlsViewStub.setLayoutResource(R.layout.radio_controls);
         // With NO_ID, the inflated view keeps the id from its own layout rather than taking the
         // stub's.
         playerControlsViewStub.setInflatedId(View.NO_ID);
         View inflatedView = playerControlsViewStub.inflate();
         if(inflatedView == null)
         {
            playerControlsViewStub.setVisibility(View.GONE);
         }
      }

      // Play button is set visible or gone depending on play/pause state
      if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
      if(playButton != null)
      {
         playButton.setOnClickListener(this);
      }

      // Pause button is set visible or gone depending on play/pause state
      if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
      if(pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }

      // Stop button
      if(stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
      if(stopButton != null)
      {
         stopButton.setOnClickListener(this);
      }

      // Initialize RecyclerView
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      // The RecyclerView and its layout manager are set before any refreshList call, which sets
      // the adapter and restores the scroll position.
      recyclerView.setHasFixedSize(true);

      // Initialize layout manager
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // The share source defaults to StationNames' default index.
      if(shareSource == -1) shareSource = StationNames.getDefaultIndex(this);

      // Check if we have a previous instance
      boolean needWebTask = false;
      if(savedInstanceState != null)
      {
         // Recover metadata information
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         // A track-info dialog or a pending lookup being restored means the saved playlist is read
         // without an age limit below.
         needWebTask = showingTrackInfo;

         lastBadHtml = savedInstanceState.getString("LastBad7Html");

         // Track info (pending)
         pendingAudioItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if(pendingAudioItem != null) needWebTask = true;

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString("StatusText");
         // Restores the title text from before the recreation.
         if(statusText != null) this.setTrackTitle(statusText);

         progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      // Check if we were called by an intent
      Intent startIntent = getIntent();
      if(startIntent != null && savedInstanceState == null)
      {
         // The auto-play extra is read only on a fresh start, so recreating the activity does not
         // restart the track.
         this.autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
         startIntent.getBooleanExtra("fromNotification", false);
      }

      // Initialize playlist
      autoPlayPending = false;
      // When the manager is already loading or expanding, its broadcast delivers the playlist
      // later, so no new request is made.
      if(!Radio252636_PlaylistManager.isLoadingOrExpanding(this))
      {
         playlistExpandable = Playlist.isExpandable(this, R.array.Radio252636_track_types, R.array.Radio252636_track_files);
         if(playlistExpandable)
         {
            needRefreshAction = true;

            // Reload saved playlist if it's older than 24 hours, unless track info is being shown
            long maxAge = (!showingTrackInfo && !needWebTask ? 86400000L : 0L);
            loadPlaylist(maxAge);
         }
         else
         {
            // Create playlist from resources
            Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
            playlistExpander.name = "Radio252636/radio_playlist_404187_432666_252636";
            // Non-expandable playlists are built synchronously from the four resource arrays and
            // shown at once.
            Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Radio252636_track_files, R.array.Radio252636_track_titles, R.array.Radio252636_track_descriptions, R.array.Radio252636_track_types);
            resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
            resourceExpander.shuffleMode = getPlaylistMode();
            resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
            resourceExpander.id = getClass().getName();
            playlist = resourceExpander.build();
            refreshList();
         }
      }
      else
      {
         // After recreation the saved flags are kept; only a fresh start recomputes them.
         if(savedInstanceState == null)
         {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio252636_track_types, R.array.Radio252636_track_files);
            needRefreshAction = playlistExpandable;
         }

         // Show that the service is currently expanding.
         if(Radio252636_PlaylistManager.isExpanding(this))
         {
            // The refresh indicator shows an expansion already under way.
            updateRefreshMenuItem();
         }
      }

      // Set volume controls
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      // Initialize Ads
      AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      // Save current rotation value
      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      // The current display rotation is stored for later comparison.
      if(display != null) rotation = display.getRotation();

      // -1 selects the toolbar theme's text color until onToolbarSwatchReady supplies one.
      applyThemeColor(-1);
   }

   @Override
   protected void onStart()
   {
      super.onStart();

      // The player preference is read again on each start.
      playerMode = PodcastPreferences.getPlayerType(this);

      // BIND SERVICE
      if(!serviceBound && !serviceBindRequested)
      {
         serviceBindRequested = true;
         Intent audioIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.START", null, this, AudioService.class);
         audioIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
         bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
      }

      // Bind to the audio cache service, which the cache connection then syncs
      if(!cacheBound)
      {
         // The cache connection starts a sync task once the service is bound.
         bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }

      // Register the audio service receiver
      if(audioServiceReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.dorvavia.Disco.Radio.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if(audioServiceReceiver != null)
         {
            // Registered with LocalBroadcastManager, so only broadcasts sent inside this app's
            // process arrive.
            broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
         }
      }

      // Register the ringtone receiver
      if(setRingtoneReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if(setRingtoneReceiver != null)
         {
            broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
         }
      }

      // Register the playlist manager receiver
      if(playlistManagerReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter("com.dorvavia.Disco.Radio.Radio252636.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.dorvavia.Disco.Radio.Radio252636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.dorvavia.Disco.Radio.Radio252636.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.dorvavia.Disco.Radio.Radio252636.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.dorvavia.Disco.Radio.Radio252636.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if(playlistManagerReceiver != null)
         {
            broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
         }
      }

      // Make sure views are up to date
      refreshPlaybackUi();
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();

      AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      // Request codes 1, 2 and 3 are the ringtone types from setRingtoneAfterPermission, with the
      // item index taken from pendingResultCode; a denial does nothing.
      switch(requestCode)
      {
         case 1:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtone(pendingResultCode, RingtoneManager.TYPE_RINGTONE);
            }
            break;

         case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtone(pendingResultCode, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

         case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtone(pendingResultCode, RingtoneManager.TYPE_ALARM);
            }
            break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      // The pending request is cleared after any result, granted or not.
      pendingRequestCode = -1;
      pendingResultCode = -1;
   }

   @Override
   protected void onStop()
   {
      super.onStop();

      // An expandable playlist is saved unless the manager is already saving or expanding.
      if(playlistExpandable && !Radio252636_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();

      if(cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // UNBIND SERVICE (but do not stop it!)
      if(serviceBound)
      {
         // Both bind flags are reset so the next onStart binds again; the audioService reference
         // itself is kept.
         unbindService(playerConnection);
         serviceBound = false;
         serviceBindRequested = false;
      }

      // Unbind the audio cache service
      if(cacheBound)
      {
         unbindService(cacheConnection);
         cacheBound = false;
      }

      // UNREGISTER BROADCAST RECEIVERS
      if(audioServiceReceiver != null)
      {
         broadcastManager.unregisterReceiver(this.audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if(setRingtoneReceiver != null)
      {
         broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      if(playlistManagerReceiver != null)
      {
         broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // Stop blinking and the progress updates; onServiceConnected starts them again
      if(blinker != null) blinker.stop();
      // Pending position updates are removed from both views that may hold them;
      // onServiceConnected and refreshPlaybackUi restart them.
      if(timeCurrentView != null) timeCurrentView.removeCallbacks(progressUpdater);
      if(seekBar != null) seekBar.removeCallbacks(progressUpdater);

      // Clean up member variables
      trackTitleView = null;
      seekBar = null;
      stopProgressAnimation();
   }

   @Override
   protected void onRestart()
   {
      super.onRestart();

      // After an expansion the playlist is expanded again; after a save it is reloaded with the
      // 24-hour age limit. Other statuses leave the current playlist.
      if(playlistExpandable)
      {
         AdManager.refresh();
         PlaylistStatus status = Radio252636_PlaylistManager.getStatus(this);
         if(status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if(status == PlaylistStatus.SAVED)
         {
            loadPlaylist(86400000L /* 24 hours */);
         }
      }
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // Marks that the activity is kept across a configuration change; onPause resets it.
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      // The pending item is saved so onCreate can restart its lookup after recreation.
      if(pendingAudioItem != null) outState.putParcelable("GettingTrackInfo", pendingAudioItem);

      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if(showingTrackInfo && trackInfoView != null)
      {
         View view = trackInfoView.findViewById(R.id.scrollview);
         if(view != null)
         {
            // The scroll offset is read from the live dialog so the description reopens at the
            // same place.
            trackInfoScrollY = view.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);

      outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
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
   protected void onDestroy()
   {
      // Cancel the track info task (it holds a reference to the activity)
      if(trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }

      pendingAudioItem = null;

      // Clean up
      audioService = null;

      super.onDestroy();
   }

   @Override
   protected void onToolbarSwatchReady(int swatchRgb, int toolbarTextRgb)
   {
      // Use the swatch color as background of the player controls
      if(swatchRgb != -1)
      {
         this.toolbarColor = swatchRgb;

         LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
         if(layout != null) layout.setBackgroundColor(toolbarColor);
      }

      // Set interface on theme color
      applyThemeColor(toolbarTextRgb);
   }

   /**
    * Applies the icon and text color to the player controls.
    * @param color Color to apply, or -1 to use the toolbar theme's color.
    */
   private void applyThemeColor(int color)
   {
      // Get theme color
      if(color == -1)
      {
         // When the toolbar theme attribute does not resolve, the previous color is kept, starting
         // from 0xDFFFFFFF.
         int toolbarThemeResId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
         if(toolbarThemeResId != 0)
         {
            this.color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
         }
      }
      else
      {
         this.color = color;
      }

      themeColor = this.color;

      int toolbarThemeResId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
      if(toolbarThemeResId != 0)
      {
         // The accent color of the toolbar theme, with the chosen color passed to getAccentColor,
         // becomes themeColor.
         themeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), this.color);
      }

      ImageView v;

      // play
      v = (ImageView)findViewById(R.id.play);
      // SRC_IN replaces each icon pixel's color with the chosen color while keeping its alpha, so
      // the icons become one flat tint.
      if(v != null) v.setColorFilter(this.color, PorterDuff.Mode.SRC_IN);

      // pause
      v = (ImageView)findViewById(R.id.pause);
      if(v != null) v.setColorFilter(this.color, PorterDuff.Mode.SRC_IN);

      // track title
      TextView tv = (TextView)findViewById(R.id.track_title);
      if(tv != null) tv.setTextColor(this.color);

      // time_current
      tv = (TextView)findViewById(R.id.time_current);
      if(tv != null) tv.setTextColor(this.color);

      // stop
      v = (ImageView)findViewById(R.id.stop);
      if(v != null) v.setColorFilter(this.color, PorterDuff.Mode.SRC_IN);
   }
}
